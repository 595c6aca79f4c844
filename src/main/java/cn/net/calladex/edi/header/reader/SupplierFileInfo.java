/*
 * Parses the 106-byte extension block of a format-14 header into authorization and supplier
 * settings. The first byte decides whether the authorization section at offsets 1 to 38 is read.
 * The supplier times, permission, watermark flags, ten ID slots and the open limit at offsets 39
 * to 101 are always read. Multi-byte ints are byte-reversed before RadixUtils.bytes2int, and dates
 * come from 8-byte file times through DateHelper. The getters carry JAXB XmlAttribute so the
 * values can be bound as XML attributes.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * <p>文件名：cn.net.calladex.edi.header.reader.SupplierFileInfo.java</p>
 * <p>描述：供应商密级信息</p>
 */
public class SupplierFileInfo extends DrmExtInfo {

	/** 是否是授权文件 */
	private boolean authFileType;
	/** 授权开始时间 */
	private Date authStartTime;
	/**
	 * This and the other auth fields up to hashAuthUser are set only when authFileType is true;
	 * otherwise they keep null, false or 0.
	 */
	private Date authEndTime;
	private int authPerimssion;
	private boolean authSupportScreenWaterMark;
	private boolean authSupportPrintWaterMark;
	private byte[] hashAuthUser;

	/**
	 * 供应商的id，占4个字节，最多10个供应商id
	 */
	private String[] supplierId;
	/** 供应商权限 */
	private int supplierPermission = 0;

	/**供应商开始的加密时间*/
	private Date supplierStartTime;
	/**供应商结束的加密时间*/
	private Date supplierEndTime;

	/** 是否支持屏幕覆盖水印 */
	private boolean supplierSupportScreenWaterMark = false;
	private boolean supplierSupportPrintWaterMark = false;
	
	/** 打开次数 */
	private int openLimit;

	/**
	 * Leaves every field at its default, including supplierId as null rather than an empty array.
	 */
	public SupplierFileInfo() {
		super();
	}
	
	public SupplierFileInfo(byte[] extInfo){
		super();
		/* 是否是授权文件 */
		byte[] bAuthFileType = new byte[1];
		System.arraycopy(extInfo, 0, bAuthFileType, 0, 1);
		// Only the value 1 counts as true; any other byte skips the whole authorization section.
		this.authFileType = bAuthFileType[0] == 1;
		/* 是授权文件 */
		if (this.authFileType) {
			/* 获取开始时间 */
			byte[] bBeginTime = new byte[8];
			System.arraycopy(extInfo, 1, bBeginTime, 0, 8);
			authStartTime = DateHelper.fileTimeToDate(bBeginTime);
			/* 获取结束时间 */
			byte[] bEndTime = new byte[8];
			System.arraycopy(extInfo, 9, bEndTime, 0, 8);
			authEndTime = DateHelper.fileTimeToDate(bEndTime);
			/* 获取权限 */
			byte[] bPermission = new byte[4];
			System.arraycopy(extInfo, 17, bPermission, 0, 4);
			// Reversed like the builder's ints before being turned into an int.
			RadixUtils.reverseByteArray(bPermission);
			this.authPerimssion = RadixUtils.bytes2int(bPermission);
			/* 是否支持屏幕水印 */
			byte[] bSupportScreenWaterMark = new byte[1];
			System.arraycopy(extInfo, 21, bSupportScreenWaterMark, 0, 1);
			this.authSupportScreenWaterMark = (bSupportScreenWaterMark[0] == 1);
			/* 是否支持打印水印 */
			byte[] bSupportPrintWaterMark = new byte[1];
			System.arraycopy(extInfo, 22, bSupportPrintWaterMark, 0, 1);
			this.authSupportPrintWaterMark = (bSupportPrintWaterMark[0] == 1);
			/* 授权用户id的hash值 */
		    this.hashAuthUser = new byte[16];
			// Copies offsets 23 to 38, ending just before the supplier section at 39.
			System.arraycopy(extInfo, 23, this.hashAuthUser, 0, 16);
		}
		/* 获取开始时间 */
		byte[] bBeginTime = new byte[8];
		// Read whether or not this is an authorization file.
		System.arraycopy(extInfo, 39, bBeginTime, 0, 8);
		this.supplierStartTime = DateHelper
				.fileTimeToDate(bBeginTime);
		/* 获取结束时间 */
		byte[] bEndTime = new byte[8];
		System.arraycopy(extInfo, 47, bEndTime, 0, 8);
		this.supplierEndTime = DateHelper.fileTimeToDate(bEndTime);
		/* 获取权限 */
		byte[] bPermission = new byte[4];
		System.arraycopy(extInfo, 55, bPermission, 0, 4);
		RadixUtils.reverseByteArray(bPermission);
		this.supplierPermission = RadixUtils.bytes2int(bPermission);
		/* 是否支持屏幕水印 */
		byte[] bSupportScreenWaterMark = new byte[1];
		System.arraycopy(extInfo, 59, bSupportScreenWaterMark, 0, 1);
		this.supplierSupportScreenWaterMark = (bSupportScreenWaterMark[0] == 1);
		/* 是否支持打印水印 */
		byte[] bSupportPrintWaterMark = new byte[1];
		System.arraycopy(extInfo, 60, bSupportPrintWaterMark, 0, 1);
		this.supplierSupportPrintWaterMark = (bSupportPrintWaterMark[0] == 1);

		/* 读取供应商信息 */
		byte[] bSupplierId = new byte[4];
		// bSupplierId is reused, which is fine because each pass overwrites all 4 bytes before
		// reversing them.
		List<String> supplierIdList = new ArrayList<String>();
		// Ten 4-byte slots at offsets 61 to 100; zero slots are dropped, so slots 7, 0 and 9 give
		// {"7", "9"}, and negative ints keep their minus sign.
		for (int i = 0; i < 10; i++) {
			System.arraycopy(extInfo, 61 + (4 * i), bSupplierId, 0, 4);
			RadixUtils.reverseByteArray(bSupplierId);
			int supplierId = RadixUtils.bytes2int(bSupplierId);
			if(supplierId != 0) {
				supplierIdList.add(String.valueOf(supplierId));
			}
		}
		this.supplierId = supplierIdList.toArray(new String[supplierIdList.size()]);
		
		/* 打开限制次数 */
		byte[] bOpenLimit = new byte[1];
		System.arraycopy(extInfo, 101, bOpenLimit, 0, 1);
		// Masked with 0xFF so the byte reads as 0 to 255; a stored -127 becomes 129.
		this.openLimit = bOpenLimit[0] & 0xFF;
	}
	
	/**
	 * Returns the internal array, holding only the non-zero slots.
	 */
	public String[] getSupplierId() {
		return supplierId;
	}

	/**
	 * 是否是授权文件
	 * @return
	 */
	@XmlAttribute
	public boolean isAuthFileType() {
		return authFileType;
	}

	/**
	 * 授权开始时间
	 * @return
	 */
	@XmlAttribute
	public Date getAuthStartTime() {
		return authStartTime;
	}

	/**
	 * 授权结束时间
	 * @return
	 */
	@XmlAttribute
	public Date getAuthEndTime() {
		return authEndTime;
	}

	@XmlAttribute
	public int getAuthPerimssion() {
		return authPerimssion;
	}

	@XmlAttribute
	public boolean isAuthSupportScreenWaterMark() {
		return authSupportScreenWaterMark;
	}

	@XmlAttribute
	public boolean isAuthSupportPrintWaterMark() {
		return authSupportPrintWaterMark;
	}

	 /**
	  * Null unless the block is an authorization file.
	  */
	 public byte[] getHashAuthUser() {
		return hashAuthUser;
	}

	@XmlAttribute
	public int getSupplierPermission() {
		return supplierPermission;
	}

	@XmlAttribute
	public Date getSupplierStartTime() {
		return supplierStartTime;
	}

	@XmlAttribute
	public Date getSupplierEndTime() {
		return supplierEndTime;
	}

	@XmlAttribute
	public boolean isSupplierSupportScreenWaterMark() {
		return supplierSupportScreenWaterMark;
	}

	@XmlAttribute
	public boolean isSupplierSupportPrintWaterMark() {
		return supplierSupportPrintWaterMark;
	}

	@XmlAttribute
	public int getOpenLimit() {
		return openLimit;
	}

	@Override
	public String toString() {
		return "SupplierFileInfo{" +
				"authFileType=" + authFileType +
				", authStartTime=" + authStartTime +
				", authEndTime=" + authEndTime +
				", authPerimssion=" + authPerimssion +
				", authSupportScreenWaterMark=" + authSupportScreenWaterMark +
				", authSupportPrintWaterMark=" + authSupportPrintWaterMark +
				", hashAuthUser=" + Arrays.toString(hashAuthUser) +
				", supplierId=" + Arrays.toString(supplierId) +
				", supplierPermission=" + supplierPermission +
				", supplierStartTime=" + supplierStartTime +
				", supplierEndTime=" + supplierEndTime +
				", supplierSupportScreenWaterMark=" + supplierSupportScreenWaterMark +
				", supplierSupportPrintWaterMark=" + supplierSupportPrintWaterMark +
				", openLimit=" + openLimit +
				"} " + super.toString();
	}
	
	public static void main(String[] args) {
		 // Prints 129, the same masking openLimit relies on.
		 byte b = -127;
		 int c = b&0xff;
		 System.out.println(c);
	 }
}
