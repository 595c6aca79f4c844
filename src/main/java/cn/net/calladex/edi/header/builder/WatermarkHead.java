/*
 * Watermark header kind (format type 11). Its 106-byte extension block holds the byte-reversed
 * permission at 0 and the download time as an 8-byte file time at 4. Fixed-width text fields
 * follow: user id 32 bytes at 12, IP 16 at 44, MAC 18 at 60 and extra info 28 at 78, ending
 * exactly at 106.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.Date;

/**
 * <p>描述：水印授权文件头</p>
 */
public class WatermarkHead extends DrmFileHead {

	/* 授权用户 */
	private String authUserId;
	/* 授权权限 */
	private int permission;
	/* 下载时间 */
	private Date downloadTime;
	/* IP地址 */
	private String ipAddr;
	/* MAC地址 */
	private String macAddr;
	/* 扩展信息 */
	private String extInfo;

	public WatermarkHead(String authorId, int departmentId, int secretLevelId, String authUserId, int permission, Date downloadTime, String ipAddr, String macAddr,
			String extInfo) {
		super(authorId, departmentId, secretLevelId);
		this.authUserId = authUserId;
		this.permission = permission;
		this.downloadTime = downloadTime;
		this.ipAddr = ipAddr;
		this.macAddr = macAddr;
		this.extInfo = extInfo;
	}

	@Override
	public byte getFormatType() {
		return 11;
	}

	@Override
	public byte[] getExtInfo() {
		byte[] bExtInfo = new byte[106];
		/* 权限 */
		byte[] bPermission = RadixUtils.int2bytes(permission);
		RadixUtils.reverseByteArray(bPermission);
		System.arraycopy(bPermission, 0, bExtInfo, 0, 4);
		/* 下载时间 */
		System.arraycopy(DateHelper.dateToFileTime(downloadTime), 0, bExtInfo, 4, 8);
		/* 授权用户、IP、MAC、扩展信息 */
		AuthFileHead.copyText(authUserId, bExtInfo, 12, 32);
		AuthFileHead.copyText(ipAddr, bExtInfo, 44, 16);
		AuthFileHead.copyText(macAddr, bExtInfo, 60, 18);
		AuthFileHead.copyText(extInfo, bExtInfo, 78, 28);
		return bExtInfo;
	}

}
