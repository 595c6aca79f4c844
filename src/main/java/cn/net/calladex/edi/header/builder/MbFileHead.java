/*
 * Header builder for format type 15 with department fixed to 0. Its extension block carries a
 * 16-byte rule ID and the moment the header is built, laid out as MbFileInfo parses it.
 */
package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.DrmUUID;

import java.util.Date;

/**
 * <p>文件名：cn.net.calladex.edi.header.builder.MbFileHead.java</p>
 * <p>描述：保密月账单文件头</p>
 */
public class MbFileHead extends DrmFileHead {

	private String ruleId;
	
	/**
	 * <p>
	 * 方法名:MbFileHead
	 * @param authorId 作者
	 * @param secretLevelId 密级
	 * @param ruleId 规则ID
	 */
	public MbFileHead(String authorId, int secretLevelId, String ruleId) {
		super(authorId, 0, secretLevelId);
		this.ruleId = ruleId;
	}
	
	@Override
	public byte getFormatType() {
		return 15;
	}

	/**
	 * <p>方法名:getExtInfo</p>
	 * <p>描述：获取附加信息</p>
	 * @exception DrmException
	 * @return byte[]
	 */
	@Override
	public byte[] getExtInfo() throws DrmException {
		byte[] extInfo = new byte[106];
		/* 规则ID */
		byte[] bruleId = DrmUUID.UUID2bytes(ruleId);
		if (bruleId == null) {
			throw new DrmException("invalid ruleId");
		}
		System.arraycopy(bruleId, 0, extInfo, 0, 16);
		/* 开始加密时间的文件时间 */
		byte[] startKeepSecret = DateHelper.dateToFileTime(new Date());
		System.arraycopy(startKeepSecret, 0, extInfo, 17, 8);
		return extInfo;
	}
	
}
