/*
 * Parses the 106-byte authorization extension block that AuthFileHead writes, using the same
 * offsets: times at 0 and 8, byte-reversed permission at 16, flags at 20 and 21, and the user id
 * in 64 bytes at 22. The no-argument constructor leaves every field null or zero.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * 授权文件信息
 */
public class AuthFileInfo extends DrmExtInfo {
	/** 授权开始时间 */
	private Date startTime;
	/** 授权结束时间 */
	private Date endTime;
	/** 授权权限 */
	private int permission;
	/** 是否支持屏幕水印 */
	private int supportScreenWaterMark;
	/** 是否支持打印水印 */
	private int supportPrintWaterMark;
	/** 授权用户 */
	private String authUserId;

	public AuthFileInfo() { }

	/**
	 * Expects at least 86 bytes; a shorter array fails with an IndexOutOfBoundsException.
	 */
	public AuthFileInfo(byte[] extInfo) {
		/* 开始时间 */
		byte[] bStartTime = new byte[8];
		System.arraycopy(extInfo, 0, bStartTime, 0, 8);
		startTime = DateHelper.fileTimeToDate(bStartTime);
		/* 结束时间 */
		byte[] bEndTime = new byte[8];
		System.arraycopy(extInfo, 8, bEndTime, 0, 8);
		endTime = DateHelper.fileTimeToDate(bEndTime);
		/* 权限 */
		byte[] bPermission = new byte[4];
		System.arraycopy(extInfo, 16, bPermission, 0, 4);
		// Undoes the reversal done by AuthFileHead, so the permission value comes back unchanged.
		RadixUtils.reverseByteArray(bPermission);
		permission = RadixUtils.bytes2int(bPermission);
		/* 屏幕水印、打印水印 */
		supportScreenWaterMark = extInfo[20];
		supportPrintWaterMark = extInfo[21];
		/* 授权用户id */
		authUserId = readText(extInfo, 22, 64);
	}

	/**
	 * 读取定长文本，去掉末尾的空字符
	 */
	static String readText(byte[] extInfo, int offset, int width) {
		// Decodes all width bytes in the platform default charset, then cuts at the first NUL so
		// copyText's zero padding is dropped. For example, abc followed by 61 zeros gives abc, and
		// a full 64-byte value with no zero comes back whole.
		String text = new String(extInfo, offset, width);
		int index = text.indexOf(0);
		return index == -1 ? text : text.substring(0, index);
	}

	public String getAuthUserId() {
		return authUserId;
	}

	public int getPermission() {
		return permission;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public int getSupportScreenWaterMark() {
		return supportScreenWaterMark;
	}

	public int getSupportPrintWaterMark() {
		return supportPrintWaterMark;
	}

	@Override
	public String toString() {
		return "AuthFileInfo{" +
				"authUserId='" + authUserId + '\'' +
				", permission=" + permission +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", supportScreenWaterMark=" + supportScreenWaterMark +
				", supportPrintWaterMark=" + supportPrintWaterMark +
				"} " + super.toString();
	}
}
