/*
 * Plain encrypted-file header kind: format type 1, with no extension block (getExtInfo returns
 * null).
 */
package cn.net.calladex.edi.header.builder;

/**
 * <p>描述：普通加密文件头</p>
 */
public class BasicFileHead extends DrmFileHead {

	public BasicFileHead(String authorId, int departmentId, int secretLevelId) {
		super(authorId, departmentId, secretLevelId);
	}

	@Override
	public byte getFormatType() {
		return 1;
	}

	@Override
	public byte[] getExtInfo() {
		return null;
	}

}
