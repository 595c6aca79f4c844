/*
 * Encrypting input stream: reading it yields the source's encrypted form, header first and then
 * ciphertext. Each constructor picks one header kind by building the matching
 * DrmEncryptOutputStream over the shared buffer. DrmFilterInputStream then feeds source chunks
 * into that stream and returns whatever lands in the buffer. The output stream writes its header
 * while it is being constructed, so the header bytes are already buffered before the first read.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;

import java.io.InputStream;
import java.util.Date;

/**
 * 加密输入流：读出的是源流明文加密后的文件（文件头+密文）
 */
public class DrmEncryptInputStream extends DrmFilterInputStream {

    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId) throws DrmException {
        super(in);
        target = new DrmEncryptOutputStream(buffer, key, algorithm, ownerId, secretLevelId);
    }

    /**
     * Authorization header variant, with a time window and watermark flags.
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime,
            Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
        super(in);
        target = new DrmEncryptOutputStream(buffer, key, algorithm, ownerId, secretLevelId, authUserId, permission, startTime, endTime, supportScreenWaterMark,
                supportPrintWaterMark);
    }

    /**
     * Watermark header variant, carrying download time, IP, MAC and extra text.
     */
    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission, Date downloadTime,
            String ipAddr, String macAddr, String extInfo) throws DrmException {
        super(in);
        target = new DrmEncryptOutputStream(buffer, key, algorithm, ownerId, secretLevelId, authUserId, permission, downloadTime, ipAddr, macAddr, extInfo);
    }

    public DrmEncryptInputStream(InputStream in, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException {
        super(in);
        target = new DrmEncryptOutputStream(buffer, key, algorithm, fileUuid, ownerId, secretLevelId, ruleId);
    }
}
