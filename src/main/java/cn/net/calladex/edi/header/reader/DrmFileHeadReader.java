/*
 * Undoes the builder's layout. The constructor keeps the first 16 clear bytes, rebuilds the header
 * key from them with DrmFileHead.generateHeaderKey and decrypts the next 240 bytes once.
 * readFileInfo unpacks fixed offsets of the decrypted block into a DrmFileInfo and picks an
 * extension parser by the format byte. isEncryptFile reassembles a clear 256-byte header to check
 * the mark and recompute the checksum.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadReader;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;

import java.security.InvalidKeyException;

public class DrmFileHeadReader implements FileHeadReader {

	private byte[] srcHeadData;
	private byte[] bRndKey = new byte[16];
	private byte[] bHeadKey = new byte[16];
	private byte[] headData = new byte[240];

	/**
	 * headerData needs at least 256 bytes and is kept by reference in srcHeadData, not copied.
	 */
	public DrmFileHeadReader(byte[] headerData) throws DrmException {
		this.srcHeadData = headerData;
		/* 复制头密钥 */
		System.arraycopy(headerData, 0, this.bRndKey, 0, this.bRndKey.length);
		/* 复制文件头数据 */
		System.arraycopy(headerData, 16,
				this.headData, 0, this.headData.length);
		/* 取得解密key */
		this.bHeadKey = DrmFileHead.generateHeaderKey(this.bRndKey);
		/* 解密文件头 */
		try {
			// headData is used as decrypted by every later method, so decryption works on it in
			// place; InvalidKeyException is wrapped in DrmException.
			CodeDecoder.decryptByteArraySimple(this.headData, this.bHeadKey,
					(byte) 0);
		} catch (InvalidKeyException e) {
			throw new DrmException(e);
		}

	}

	@Override
	public DrmFileInfo readFileInfo() {
		DrmFileInfo fileInfo = new DrmFileInfo();
		/* 读取文档唯一ID */
		byte[] bFileUUID = new byte[16];
		// Offsets here are relative to the decrypted block, 16 less than in the full header.
		System.arraycopy(this.headData, 16, bFileUUID, 0, 16);
		fileInfo.setFileUUID(DrmUUID.bytes2UUID(bFileUUID));
		/* ComputerUUID */
		byte[] bComputerUUID = new byte[16];
		System.arraycopy(this.headData, 32, bComputerUUID, 0, 16);
		fileInfo.setComputerUUID(DrmUUID.bytes2UUID(bComputerUUID));
		/* 部门ID */
		byte[] bDepartmentId = new byte[4];
		System.arraycopy(this.headData, 48, bDepartmentId, 0, 4);
		RadixUtils.reverseByteArray(bDepartmentId);
		fileInfo.setDepartmentId(RadixUtils.bytes2int(bDepartmentId));
		/* 保密级别 */
		byte[] bSecretLevelId = new byte[1];
		System.arraycopy(this.headData, 52, bSecretLevelId, 0, 1);
		fileInfo.setSecretLevelId(bSecretLevelId[0]);
		/* 文档授权的用户 */
		byte[] bAuthorId = new byte[64];
		System.arraycopy(this.headData, 53, bAuthorId, 0, 64);
		// Decoded with the platform default charset, then cut at the first zero byte to drop the
		// builder's padding.
		String strAuthorId = new String(bAuthorId);
		/* 去掉末尾的空字符 */
		int index = strAuthorId.indexOf(0);
		if (index != -1) {
			strAuthorId = strAuthorId.substring(0, index);
		}
		fileInfo.setAuthorId(strAuthorId);
		/* 文件类型 */
		byte[] bFileFmt = new byte[1];
		System.arraycopy(this.headData, 117, bFileFmt, 0, 1);
		byte fileFmt = bFileFmt[0];
		fileInfo.setFileType(fileFmt);
		/* 获取106字节的扩展信息 */
		byte[] reserve = new byte[106];
		System.arraycopy(this.headData, 118, reserve, 0, 106);
		/* 按文件类型解析扩展信息 */
		DrmExtInfo extInfo = null;
		// Any format byte other than 2, 11, 14 or 15 leaves the extension info null.
		switch (fileFmt) {
		case 2:
			extInfo = new AuthFileInfo(reserve);
			break;
		case 11:
			extInfo = new WatermarkFileInfo(reserve);
			break;
		case 14:
			extInfo = new SupplierFileInfo(reserve);
			break;
		case 15:
			extInfo = new MbFileInfo(reserve);
			break;
		}
		fileInfo.setDrmExtInfo(extInfo);
		/* 密码校验和 */
		byte[] keyCheckSum = new byte[4];
		// Reads the ints the builder writes at 224 and 228, reversing byte order as the builder
		// did.
		System.arraycopy(this.headData, 224, keyCheckSum, 0, 4);
		RadixUtils.reverseByteArray(keyCheckSum);
		fileInfo.setKeyCheckSum(RadixUtils.bytes2int(keyCheckSum));
		/* 获取密码摘要值 */
		byte[] keyDigestValue = new byte[4];
		System.arraycopy(this.headData, 228, keyDigestValue, 0, 4);
		RadixUtils.reverseByteArray(keyDigestValue);
		fileInfo.setKeyDigestValue(RadixUtils.bytesToHexString(keyDigestValue));
		/* 文件加密算法 */
		byte[] algorithm = new byte[1];
		System.arraycopy(this.headData, 232, algorithm, 0, 1);
		fileInfo.setAlgorithm(algorithm[0]);
		/* 保留信息 */
		byte[] reverse = new byte[1];
		System.arraycopy(this.headData, 233, reverse, 0, 1);
		fileInfo.setReverse(reverse[0]);
		/* 主版本号 */
		byte[] majorVersion = new byte[1];
		System.arraycopy(this.headData, 234, majorVersion, 0, 1);
		fileInfo.setMajorVersion(majorVersion[0]);
		/* 次版本号 */
		byte[] minorVersion = new byte[1];
		System.arraycopy(this.headData, 235, minorVersion, 0, 1);
		fileInfo.setMinorVersion(minorVersion[0]);
		/* 文件头校验和 */
		byte[] bCheckNum = new byte[4];
		System.arraycopy(this.headData, 236, bCheckNum, 0, 4);
		RadixUtils.reverseByteArray(bCheckNum);
		// Only read here, not checked; isEncryptFile recomputes and compares it.
		fileInfo.setCheckNum(RadixUtils.bytes2int(bCheckNum));
		return fileInfo;
	}

	/**
	 * 判断数据是否为加密文件
	 * 
	 * @note 同时判断文件标志是否匹配与文件头校验和是否正确。
	 * @return 判断结果，其中，true:是加密文件，false:不是加密文件
	 * 
	 */
	@Override
	public boolean isEncryptFile() {
		// Overlays the decrypted block on a copy of the source, giving the clear header the
		// checksum was built over; this matches the builder's range only when srcHeadData is
		// exactly 256 bytes.
		byte[] bFileHead = new byte[srcHeadData.length];
		System.arraycopy(srcHeadData, 0, bFileHead, 0, bFileHead.length);
		System.arraycopy(headData, 0, bFileHead,
				16, headData.length);
		/* 读取校验和 */
		int checkSum = getCheckNum(bFileHead);
		/* 判断标志是否匹配 */
		return (equalsBytes(Frontier.FRONTIER_ENCRYPT_FILE_MARK, 0, bFileHead,
				16,
				16)
				&& checkSum == DrmFileHead.generatorHeaderCheckNum(bFileHead));
	}

	/**
	 * 从文件头读取文件头校验和
	 * 
	 * @param fileHeader
	 *            ：文件头数据
	 * @return 返回文件头校验和
	 * 
	 */
	private static int getCheckNum(byte[] fileHeader) {
		byte[] checkNum = new byte[4];
		// Header offset 252 is decrypted-block offset 236, where the builder stores the checksum.
		System.arraycopy(fileHeader, 252, checkNum, 0, 4);
		RadixUtils.reverseByteArray(checkNum);
		return RadixUtils.bytes2int(checkNum);

	}
	
	private static boolean equalsBytes(byte[] src, int srcStart, byte[] dst,int dstStart, int length) {
		// Both arrays must hold length bytes from their start offsets, or indexing throws.
		for (int i = srcStart, j = dstStart; i < (srcStart + length); i++, j++) {
			if(src[i] != dst[j]) 
				return false;
		}
		return true;
	}

	@Override
	public byte[] getHeaderKey() {
		return bHeadKey;
	}

	@Override
	public byte[] getDecryptHeadData() {
		// Returns the decrypted array itself, so changes by the caller show in later readFileInfo
		// calls.
		return this.headData;
	}

}
