/*
 * Authorization header kind (format type 2). Its 106-byte extension block packs the start and end
 * times as 8-byte file times at offsets 0 and 8, the byte-reversed permission at 16, and the two
 * watermark flags at 20 and 21. The user id follows at 22, padded or cut to 64 bytes, and bytes 86
 * to 105 stay zero.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * <p>描述：授权文件头</p>
 */
public class AuthFileHead extends DrmFileHead {

	/* 授权用户 */
	private String authUserId;
	/* 授权权限 */
	private int permission;
	/* 授权开始时间 */
	private Date startTime;
	/* 授权结束时间 */
	private Date endTime;
	/* 是否支持屏幕水印 */
	private boolean supportScreenWaterMark;
	/* 是否支持打印水印 */
	private boolean supportPrintWaterMark;

	public AuthFileHead(String authorId, int departmentId, int secretLevelId, String authUserId, int permission, Date startTime, Date endTime,
			boolean supportScreenWaterMark, boolean supportPrintWaterMark) {
		super(authorId, departmentId, secretLevelId);
		this.authUserId = authUserId;
		this.permission = permission;
		this.startTime = startTime;
		this.endTime = endTime;
		this.supportScreenWaterMark = supportScreenWaterMark;
		this.supportPrintWaterMark = supportPrintWaterMark;
	}

	@Override
	public byte getFormatType() {
		return 2;
	}

	@Override
	public byte[] getExtInfo() {
		// The new array starts zeroed, so unset fields and padding read as zero.
		byte[] extInfo = new byte[106];
		/* 开始时间 */
		System.arraycopy(DateHelper.dateToFileTime(startTime), 0, extInfo, 0, 8);
		/* 结束时间 */
		System.arraycopy(DateHelper.dateToFileTime(endTime), 0, extInfo, 8, 8);
		/* 权限 */
		byte[] bPermission = RadixUtils.int2bytes(permission);
		// The reversal matches what AuthFileInfo undoes when it reads offset 16.
		RadixUtils.reverseByteArray(bPermission);
		System.arraycopy(bPermission, 0, extInfo, 16, 4);
		/* 屏幕水印、打印水印 */
		extInfo[20] = (byte) (supportScreenWaterMark ? 1 : 0);
		extInfo[21] = (byte) (supportPrintWaterMark ? 1 : 0);
		/* 授权用户id */
		copyText(authUserId, extInfo, 22, 64);
		return extInfo;
	}

	/**
	 * 文本按宽度截断写入，不足补零
	 */
	static void copyText(String text, byte[] dest, int offset, int width) {
		if (text != null) {
			byte[] bText = text.getBytes();
			System.arraycopy(bText, 0, dest, offset, Math.min(bText.length, width));
		}
	}

}
