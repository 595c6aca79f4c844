/*
 * Returns the lowercase hex MD5 of a file's whole content, read fully into memory. Any failure,
 * such as a missing file, becomes a DrmException that names the absolute path.
 */
package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.security.MessageDigest;

public class FileHelper {

    /**
     * 文件内容的MD5（小写十六进制）
     */
    public static String getFileMD5Hash(File file) throws DrmException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return RadixUtils.bytesToHexString(md5.digest(FileUtils.readFileToByteArray(file)));
        } catch (Exception e) {
            throw new DrmException("read md5 of " + file.getAbsolutePath() + " failed.", e);
        }
    }
}
