/*
 * Builds the 256-byte header of a protected file: 16 random bytes in clear, then a 240-byte field
 * block encrypted with a key derived from those bytes. The constructor draws the random bytes and
 * derives the header key once, so every header from one instance shares them. getHeader gets the
 * field block from getHeaderData, which asks subclasses for the format byte and up to 106 bytes of
 * extension data. It then stores a weighted checksum of the clear header and encrypts the block.
 * The static checksum and key helpers are also used by the reader to decrypt and verify.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;
import java.util.UUID;

import java.security.InvalidKeyException;
import java.security.SecureRandom;

public abstract class DrmFileHead implements FileHeadBuilder {

	private int departmentId;
	private int secretLevelId;
	private String authorId;

	/**
	 * Sixteen random bytes written unencrypted at offset 0 of every header, so a reader can
	 * rebuild the header key from them alone.
	 */
	private byte[] bRndKey = new byte[16];
	private byte[] bHeadKey = new byte[16];

	public DrmFileHead(String authorId, int departmentId, int secretLevelId) {
		this.authorId = authorId;
		this.departmentId = departmentId;
		this.secretLevelId = secretLevelId;
		/* 生成密钥 */
		new SecureRandom().nextBytes(this.bRndKey);
		// Derived once per instance, so getHeaderKey returns the same key that every later
		// getHeader call encrypts with.
		this.bHeadKey = generateHeaderKey(this.bRndKey);
	}

	/**
	 * 获取文档类型
	 * 
	 * @return 文档类型
	 */
	public abstract byte getFormatType();

	/**
	 * 获取附加信息
	 * 
	 * @return 不超过106字节
	 */
	public abstract byte[] getExtInfo() throws DrmException;

	@Override
	public byte[] getHeaderKey() {
		// Returns the internal array itself, not a copy.
		return this.bHeadKey;
	}

	@Override
	public byte[] getHeader(byte[] key, byte algorithm)
			throws InvalidKeyException, DrmException {
		// A null file ID makes getHeaderData draw a random UUID, so each call describes a new file
		// ID.
		return this.getHeader(null, key, algorithm);
	}

	@Override
	public byte[] getHeader(byte[] fileUUID, byte[] key, byte algorithm)
			throws InvalidKeyException, DrmException {
		byte[] header = new byte[256];
		/* 第1段key填入文件头 */
		System.arraycopy(this.bRndKey, 0, header, 0,
				16);
		/* 获取文件头内容 */
		byte[] headerData = this.getHeaderData(fileUUID, key, algorithm);
		// The field block is copied in while still clear so the checksum is computed over clear
		// bytes; encryption has to come after the checksum is stored.
		System.arraycopy(headerData, 0, header, 16, 
				headerData.length);
		/* 计算整个文件头的校验和,并填入文件头中 */
		byte[] checkNum = RadixUtils.int2bytes(
				generatorHeaderCheckNum(header));
		RadixUtils.reverseByteArray(checkNum);
		// headerData offset 236 is header offset 252, the first byte the checksum loop leaves out,
		// so the stored value never feeds into itself.
		System.arraycopy(checkNum, 0, headerData, 236,
				4);

		/* 加密文件头 */
		CodeDecoder.encryptByteArraySimple(headerData, 
				this.bHeadKey, (byte) 0);
		// The encrypted bytes are read back from headerData itself and replace the clear copy made
		// above; the first 16 bytes stay in clear.
		System.arraycopy(headerData, 0, header, 
				16, headerData.length);
		return header;
	}

	private byte[] getHeaderData(byte[] fileUUID, byte[] key,
			byte algorithm) throws DrmException {
		// Offsets 32 to 47 are never written and stay zero, as do unused extension bytes and the
		// checksum field at 236 until getHeader fills it.
		byte[] headerData = new byte[240];
		/* 文件mark */
		System.arraycopy(Frontier.FRONTIER_ENCRYPT_FILE_MARK, 0, headerData, 0,
				16);
		/* 文件的ID */
		if (fileUUID == null) {
			fileUUID = DrmUUID.UUID2bytes(UUID.randomUUID()
					.toString());
		}
		// A caller-supplied fileUUID needs at least 16 bytes; only the first 16 are used.
		System.arraycopy(fileUUID, 0, headerData, 16, 16);
		/* 本机信息，在此不赋值 */
		/* 部门ID */
		byte[] bDepartmentId = RadixUtils.int2bytes(this.departmentId);
		RadixUtils.reverseByteArray(bDepartmentId);
		System.arraycopy(bDepartmentId, 0, headerData, 48, 4);
		/* 保密级别 */
		byte[] bSecretLevelId = { (byte) (this.secretLevelId % Integer.MAX_VALUE) };
		System.arraycopy(bSecretLevelId, 0, headerData, 52, 1);
		/* 授权用户id */
		this.authorId = this.authorId != null ? this.authorId : "";
		byte[] bAuthorId = new byte[64];
		// Bytes in the platform default charset, cut at 64 and zero-padded by the fresh array; the
		// reader stops at the first zero byte.
		System.arraycopy(this.authorId.getBytes(),
				0,
				bAuthorId,
				0,
				this.authorId.getBytes().length < 64 ? this.authorId.getBytes().length
						: 64);
		System.arraycopy(bAuthorId, 0, headerData, 53, 64);
		/* 文件格式标识 */
		byte[] bFileFmt = { this.getFormatType() };
		System.arraycopy(bFileFmt, 0, headerData, 117, 1);
		/* 附加信息 */
		byte[] bExtInfo = this.getExtInfo();
		// At most 106 bytes fit before offset 224; null leaves the area zero, and more than 122
		// bytes makes arraycopy throw.
		if (bExtInfo != null) {
			System.arraycopy(bExtInfo, 0, headerData, 118, bExtInfo.length);
		}
		/* 密码摘要标记 */
		byte[] digestMask = RadixUtils.int2bytes(0x5ABCB520);
		// Byte order is reversed from what int2bytes returns, as for every multi-byte int in this
		// header.
		RadixUtils.reverseByteArray(digestMask);
		System.arraycopy(digestMask, 0, headerData, 224, 4);
		/* 密码校验和 */
		byte[] keyDigestValue = RadixUtils.int2bytes(generatorKeyCheckNum(key));
		RadixUtils.reverseByteArray(keyDigestValue);
		System.arraycopy(keyDigestValue, 0, headerData, 228, 4);
		/* 算法标识 */
		System.arraycopy(new byte[] { algorithm }, 0, headerData, 232, 1);
		/* 保留字 */
		System.arraycopy(new byte[] { 0 }, 0, headerData, 233, 1);
		/* 主版本号 */
		System.arraycopy(new byte[] { 2 }, 0, headerData, 234, 1);
		/* 次版本号 */
		System.arraycopy(new byte[] { 0 }, 0, headerData, 235, 1);
		/* 文件头校验和在getHeader中赋值 */
		return headerData;
	}

	/**
	 * 获取文件头的校验和
	 * 
	 * @param fileHeader
	 *            : 文件头数据
	 * @note 须确保给定的文件头部分已解密，且输入的文件头段的校验和字段为原始值
	 * 
	 * @return 返回文件头校验和
	 */
	public static int generatorHeaderCheckNum(byte[] fileHeader) {
		int checkNum = 0;
		// Each byte is weighted by its index plus 3; a byte 0x10 at index 2 adds 5 * 16 = 80, and
		// large sums wrap around in int arithmetic.
		for (int dwIndex = 0; dwIndex < (fileHeader.length - 4); dwIndex++) {
			checkNum += (dwIndex + 3) * (fileHeader[dwIndex] & 0xFF);
		}
		return checkNum;
	}

	/**
	 * 获取加密密钥的密钥校验和
	 * 
	 * @param key
	 *            ：输入密钥
	 * @return 密钥校验和
	 */
	public static int generatorKeyCheckNum(byte[] key) {
		int checkNum = 0;
		// Same weighting over the whole key; for key {1, 2} the sum is 3 * 1 + 4 * 2 = 11.
		for (int dwIndex = 0; dwIndex < key.length; dwIndex++) {
			checkNum += (dwIndex + 3) * (key[dwIndex] & 0xFF);
		}
		return checkNum;
	}

	/**
	 * 通过随机数产生文件头加密密钥
	 * 
	 * @param pbtRandom
	 *            ：随机生成的用于生成文件头密钥的随机数字，长度应为16个字节
	 * @return 文件头加密密钥，长度为16个字节
	 */
	public static byte[] generateHeaderKey(byte[] pbtRandom) {
		int wKeySize = 16;
		byte[] btHeaderKey = new byte[16];
		for (int index = 0; index < wKeySize; index++) {
			// XOR with a fixed table, so the same random bytes always give the same key; pbtRandom
			// and the table each need at least 16 bytes.
			btHeaderKey[index] = (byte) (pbtRandom[index] ^ Frontier.FRONTIER_ENCRYPTION_CONST[index]);
		}
		return btHeaderKey;
	}

	@Override
	public String toString() {
		return "DrmFileHead [departmentId=" + departmentId + ", secretLevelId="
				+ secretLevelId + ", authorId=" + authorId + "]";
	}

}
