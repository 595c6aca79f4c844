/*
 * Read side of a file header: it detects encrypted files and exposes the header key and parsed
 * info.
 */
package cn.net.calladex.edi.header;

import cn.net.calladex.edi.header.reader.DrmFileInfo;

public interface FileHeadReader {

	DrmFileInfo readFileInfo();

	boolean isEncryptFile();

	byte[] getHeaderKey();

	byte[] getDecryptHeadData();

}
