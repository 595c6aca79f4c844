/*
 * Supplier header kind (format type 14) that packs an optional authorization part and a supplier
 * part into a 106-byte extension block. When authFileType is set, byte 0 is 1 and bytes 1-38 hold
 * the auth times, permission, two flags and the MD5 of the auth user id; otherwise those bytes
 * stay zero. Bytes 39-60 hold the supplier time window, permission and flags, bytes 61-100 hold up
 * to ten 4-byte supplier ids, and byte 101 holds the open limit.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.security.MessageDigest;
import java.util.Date;

/**
 * <p>描述：供应商文件头，附加信息的格式见SupplierFileInfo</p>
 */
public class SupplierFileHead extends DrmFileHead {

	/* 是否是授权文件 */
	private boolean authFileType;
	private String authUserId;
	private int authPermission;
	private Date authStartTime;
	private Date authEndTime;
	private boolean authScreen;
	private boolean authPrint;
	/* 供应商id，最多10个 */
	private String[] supplierId;
	/* 供应商权限 */
	private int permission;
	private Date startTime;
	private Date endTime;
	private boolean screen;
	private boolean print;
	/* 打开次数 */
	private int openLimit;

	public SupplierFileHead(String authorId, int departmentId, int secretLevelId, boolean authFileType, String authUserId, int authPermission, Date authStartTime,
			Date authEndTime, boolean authScreen, boolean authPrint, String[] supplierId, int permission, Date startTime, Date endTime, boolean screen, boolean print,
			int openLimit) {
		super(authorId, departmentId, secretLevelId);
		this.authFileType = authFileType;
		this.authUserId = authUserId;
		this.authPermission = authPermission;
		this.authStartTime = authStartTime;
		this.authEndTime = authEndTime;
		this.authScreen = authScreen;
		this.authPrint = authPrint;
		this.supplierId = supplierId;
		this.permission = permission;
		this.startTime = startTime;
		this.endTime = endTime;
		this.screen = screen;
		this.print = print;
		this.openLimit = openLimit;
	}

	@Override
	public byte getFormatType() {
		return 14;
	}

	@Override
	public byte[] getExtInfo() throws DrmException {
		byte[] extInfo = new byte[106];
		/* 授权文件部分 */
		if (authFileType) {
			extInfo[0] = 1;
			System.arraycopy(DateHelper.dateToFileTime(authStartTime), 0, extInfo, 1, 8);
			System.arraycopy(DateHelper.dateToFileTime(authEndTime), 0, extInfo, 9, 8);
			putInt(authPermission, extInfo, 17);
			extInfo[21] = (byte) (authScreen ? 1 : 0);
			extInfo[22] = (byte) (authPrint ? 1 : 0);
			/* 授权用户id的hash值 */
			try {
				// A null auth user id is hashed as an empty string instead of failing; the 16-byte
				// MD5 fills offsets 23 to 38.
				byte[] hashAuthUser = MessageDigest.getInstance("MD5").digest((authUserId == null ? "" : authUserId).getBytes());
				System.arraycopy(hashAuthUser, 0, extInfo, 23, 16);
			} catch (Exception e) {
				throw new DrmException(e);
			}
		}
		/* 供应商部分 */
		System.arraycopy(DateHelper.dateToFileTime(startTime), 0, extInfo, 39, 8);
		System.arraycopy(DateHelper.dateToFileTime(endTime), 0, extInfo, 47, 8);
		putInt(permission, extInfo, 55);
		extInfo[59] = (byte) (screen ? 1 : 0);
		extInfo[60] = (byte) (print ? 1 : 0);
		if (supplierId != null) {
			// Ten ids at 4 bytes each fill offsets 61 to 100 exactly, which is the space before
			// the open-limit byte.
			if (supplierId.length > 10) {
				throw new DrmException("at most 10 suppliers");
			}
			for (int i = 0; i < supplierId.length; i++) {
				// Each id must be a decimal int string; anything else throws
				// NumberFormatException, which is not wrapped in a DrmException.
				putInt(Integer.parseInt(supplierId[i]), extInfo, 61 + 4 * i);
			}
		}
		/* 打开限制次数 */
		extInfo[101] = (byte) openLimit;
		return extInfo;
	}

	/* 小端写入int */
	private static void putInt(int value, byte[] dest, int offset) {
		byte[] bValue = RadixUtils.int2bytes(value);
		RadixUtils.reverseByteArray(bValue);
		System.arraycopy(bValue, 0, dest, offset, 4);
	}

}
