/*
 * Holds the fields decoded from one DRM file header as a mutable bean, with no checks or
 * conversions in any getter or setter. The extension slot holds one DrmExtInfo subclass, and which
 * one it is tells the header kind: the tests cast getDrmExtInfo() to AuthFileInfo,
 * WatermarkFileInfo or SupplierFileInfo to match the kind of encryption they used. toString prints
 * every field, and prints the extension through its own toString, so one call shows the whole
 * header.
 */
package cn.net.calladex.edi.header.reader;

public class DrmFileInfo {

	/* 文档唯一ID */
	private String fileUUID;
	/* 计算机UUID */
	private String computerUUID;
	/* 部门ID */
	private int departmentId;
	/* 保密级别 */
	private int secretLevelId;
	/* 文档作者 */
	private String authorId;
	/* 文件类型 */
	private byte fileType;
	/* 扩展信息 */
	private DrmExtInfo drmExtInfo;
	/* 密码校验和 */
	private int keyCheckSum;
	/* 密码摘要值 */
	private String keyDigestValue;
	/* 文件加密算法 */
	private byte algorithm;
	/* 保留信息 */
	private byte reverse;
	/* 主版本号 */
	private byte majorVersion;
	/* 次版本号 */
	private byte minorVersion;
	/* 文件头校验和 */
	private int checkNum;

	/**
	 * Leaves the strings and drmExtInfo null and the numeric fields zero until the setters fill
	 * them.
	 */
	public DrmFileInfo() { }

	public String getFileUUID() {
		return fileUUID;
	}

	public void setFileUUID(String fileUUID) {
		this.fileUUID = fileUUID;
	}

	public String getComputerUUID() {
		return computerUUID;
	}

	public void setComputerUUID(String computerUUID) {
		this.computerUUID = computerUUID;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	/**
	 * Round-trips the level given at encryption time: the tests encrypt with 3 or 7 and read the
	 * same number back here.
	 */
	public int getSecretLevelId() {
		return secretLevelId;
	}

	public void setSecretLevelId(int secretLevelId) {
		this.secretLevelId = secretLevelId;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	/**
	 * The tests expect 1 here for a file made by basic encryption.
	 */
	public byte getFileType() {
		return fileType;
	}

	public void setFileType(byte fileType) {
		this.fileType = fileType;
	}

	public DrmExtInfo getDrmExtInfo() {
		return drmExtInfo;
	}

	/**
	 * The subclass stored here decides which cast a reader of getDrmExtInfo() can make; null means
	 * the header carried no extension.
	 */
	public void setDrmExtInfo(DrmExtInfo drmExtInfo) {
		this.drmExtInfo = drmExtInfo;
	}

	public int getKeyCheckSum() {
		return keyCheckSum;
	}

	public void setKeyCheckSum(int keyCheckSum) {
		this.keyCheckSum = keyCheckSum;
	}

	public String getKeyDigestValue() {
		return keyDigestValue;
	}

	public void setKeyDigestValue(String keyDigestValue) {
		this.keyDigestValue = keyDigestValue;
	}

	public byte getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(byte algorithm) {
		this.algorithm = algorithm;
	}

	public byte getReverse() {
		return reverse;
	}

	public void setReverse(byte reverse) {
		this.reverse = reverse;
	}

	public byte getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(byte majorVersion) {
		this.majorVersion = majorVersion;
	}

	public byte getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(byte minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getCheckNum() {
		return checkNum;
	}

	public void setCheckNum(int checkNum) {
		this.checkNum = checkNum;
	}

	/**
	 * keyCheckSum and keyDigestValue are printed like every other field, so anything that logs
	 * this string also logs them.
	 */
	@Override
	public String toString() {
		return "DrmFileInfo{" +
				"fileUUID='" + fileUUID + '\'' +
				", computerUUID='" + computerUUID + '\'' +
				", departmentId=" + departmentId +
				", secretLevelId=" + secretLevelId +
				", authorId='" + authorId + '\'' +
				", fileType=" + fileType +
				", drmExtInfo=" + drmExtInfo +
				", keyCheckSum=" + keyCheckSum +
				", keyDigestValue='" + keyDigestValue + '\'' +
				", algorithm=" + algorithm +
				", reverse=" + reverse +
				", majorVersion=" + majorVersion +
				", minorVersion=" + minorVersion +
				", checkNum=" + checkNum +
				'}';
	}
}
