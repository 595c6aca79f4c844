package cn.net.calladex.edi.header.reader;

/**
 * 文件头附加信息
 */
public abstract class DrmExtInfo {

}
