/*
 * Holds the extension fields of a format-15 header: a rule ID, a month count and a start time,
 * parsed from fixed offsets of the 106-byte block that MbFileHead.getExtInfo writes.
 */
package cn.net.calladex.edi.header.reader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.DrmUUID;

import java.util.Date;

/**
 * 保密月账单
 *
 */
public class MbFileInfo extends DrmExtInfo {
	/*以下是保密月账单*/
	/** 规则ID */
	private String ruleId;
	/**解密的月份*/
	private int monthToKeepSecret = 0;
	/**开始加密的时间*/
	private Date startKeepSecret;
	
	/**
	 * Leaves ruleId and startKeepSecret null and the month count 0.
	 */
	public MbFileInfo() { }
	
	public MbFileInfo(byte[] extInfo) {
		/* 规则ID */
		byte[] bruleId = new byte[16];
		System.arraycopy(extInfo, 0, bruleId, 0, 16);
		ruleId = DrmUUID.bytes2UUID(bruleId);
		/*解密的月份*/
		byte[] bytesmonthToKeepSecret = new byte[1];
		System.arraycopy(extInfo, 16, bytesmonthToKeepSecret, 0, 1);
		// Read as a signed byte, so stored values above 127 come back negative; no getter exposes
		// it, only toString.
		monthToKeepSecret = bytesmonthToKeepSecret[0];
		/*开始加密时间的文件时间*/
		byte[] bstartKeepSecret = new byte[8];
		System.arraycopy(extInfo, 17, bstartKeepSecret, 0, 8);
		startKeepSecret = DateHelper.fileTimeToDate(bstartKeepSecret);
	}
	
	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public Date getStartKeepSecret() {
		return startKeepSecret;
	}

	public void setStartKeepSecret(Date startKeepSecret) {
		this.startKeepSecret = startKeepSecret;
	}

	@Override
	public String toString() {
		return "MbFileInfo{" +
				"ruleId='" + ruleId + '\'' +
				", monthToKeepSecret=" + monthToKeepSecret +
				", startKeepSecret=" + startKeepSecret +
				"} " + super.toString();
	}
}
