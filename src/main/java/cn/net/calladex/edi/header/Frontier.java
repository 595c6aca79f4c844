/*
 * Holds two fixed 16-byte public arrays for file headers: the encrypted-file mark and the XOR
 * constant for the header's random key.
 */
package cn.net.calladex.edi.header;

public class Frontier {

	/* 加密文件标志 */
	public static final byte[] FRONTIER_ENCRYPT_FILE_MARK = { 'C', 'A', 'L', 'L', 'A', 'D', 'E', 'X', '-', 'D', 'R', 'M', '-', 'F', 'I', 'L' };

	/* 文件头随机密钥的异或常量 */
	public static final byte[] FRONTIER_ENCRYPTION_CONST = { 0x3A, 0x5C, 0x71, 0x0E, (byte) 0x9D, 0x42, (byte) 0xB7, 0x18, 0x66, (byte) 0xE3, 0x2F, (byte) 0xC9, 0x05, 0x7B, (byte) 0xD4, (byte) 0x8A };

}
