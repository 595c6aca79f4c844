/*
 * Converts between ints and bytes and between bytes and lowercase hex text.
 */
package cn.net.calladex.edi.util;

public class RadixUtils {

    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * int转4字节数组（大端）
     */
    public static byte[] int2bytes(int value) {
        // Big-endian order: 0x01020304 becomes {1, 2, 3, 4}.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /**
     * 4字节数组（大端）转int
     */
    public static int bytes2int(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xFF mask stops sign extension; without it a byte of -1 would set all the high
            // bits. Only the first 4 bytes are read, and a shorter array throws.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * 原地反转字节数组
     */
    public static void reverseByteArray(byte[] bytes) {
        // In an odd-length array the middle byte stays where it is; an empty or one-byte array is
        // left unchanged.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift gives both nibbles for negative bytes too: (byte) 0xAB
            // becomes "ab".
            sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0F)).append(HEX_DIGITS.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // An odd-length string loses its last character; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
