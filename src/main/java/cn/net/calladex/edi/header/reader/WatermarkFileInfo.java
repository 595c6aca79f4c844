/*
 * Decodes a watermark header extension into a permission, a download time and four fixed-width
 * text fields. The byte constructor reads fixed offsets: 4 bytes of permission, 8 bytes of
 * FILETIME, then text at 12–43, 44–59, 60–77 and 78–105, so the array must hold at least 106 bytes
 * or arraycopy throws. AuthFileInfo.readText decodes the text. The fields have no setters, so they
 * keep the values the constructor gives them.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * 水印授权文件信息
 */
public class WatermarkFileInfo extends DrmExtInfo {
	/** 授权权限 */
	private int permission;
	/** 下载时间 */
	private Date downloadTime;
	/** 授权用户 */
	private String authUserId;
	/** IP地址 */
	private String ipAddr;
	/** MAC地址 */
	private String macAddr;
	/** 扩展信息 */
	private String extInfo;

	public WatermarkFileInfo() { }

	public WatermarkFileInfo(byte[] bExtInfo) {
		/* 权限 */
		byte[] bPermission = new byte[4];
		System.arraycopy(bExtInfo, 0, bPermission, 0, 4);
		// The permission is stored low byte first, so it is reversed before the big-endian read.
		// For example, 09 00 00 00 becomes 00 00 00 09, which reads as 9.
		RadixUtils.reverseByteArray(bPermission);
		permission = RadixUtils.bytes2int(bPermission);
		/* 下载时间 */
		byte[] bDownloadTime = new byte[8];
		System.arraycopy(bExtInfo, 4, bDownloadTime, 0, 8);
		// A FILETIME of zero comes back as a null date.
		downloadTime = DateHelper.fileTimeToDate(bDownloadTime);
		/* 授权用户、IP、MAC、扩展信息 */
		authUserId = AuthFileInfo.readText(bExtInfo, 12, 32);
		ipAddr = AuthFileInfo.readText(bExtInfo, 44, 16);
		macAddr = AuthFileInfo.readText(bExtInfo, 60, 18);
		// A 28-byte field truncates longer text: the test writes a longer watermark text and reads
		// back only its first 28 characters.
		extInfo = AuthFileInfo.readText(bExtInfo, 78, 28);
	}

	public int getPermission() {
		return permission;
	}

	public Date getDownloadTime() {
		return downloadTime;
	}

	public String getAuthUserId() {
		return authUserId;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public String getExtInfo() {
		return extInfo;
	}

	@Override
	public String toString() {
		// DrmExtInfo has no toString, so the super.toString() suffix is Object's
		// class-name-and-hash form.
		return "WatermarkFileInfo{" +
				"permission=" + permission +
				", downloadTime=" + downloadTime +
				", authUserId='" + authUserId + '\'' +
				", ipAddr='" + ipAddr + '\'' +
				", macAddr='" + macAddr + '\'' +
				", extInfo='" + extInfo + '\'' +
				"} " + super.toString();
	}
}
