/*
 * Encrypting output stream. Each public constructor picks a header builder (basic, authorization,
 * watermark, or MbFileHead with an optional file UUID) and funnels into the protected constructor.
 * That constructor derives the body key from the header's key and the caller's key, then
 * immediately writes the header to the underlying stream. After that, write caches plaintext and
 * encrypts and emits it in 16-byte units. close encrypts the remaining tail before closing the
 * underlying stream, so close must be called or the tail never reaches the output.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.StringUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;

/**
 * 加密输出流：先写256字节文件头，再按16字节整块写密文，尾部在close时写出
 */
public class DrmEncryptOutputStream extends FilterOutputStream {

    private final byte[] bodyKey;
    private final byte algorithm;
    private final ByteCache byteCache = new ByteCache();

    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId) throws DrmException {
        // The three constructors that take an ownerId always pass department id 0 to their header
        // builder.
        this(out, key, algorithm, new BasicFileHead(ownerId, 0, secretLevelId), null);
    }

    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime,
            Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException {
        this(out, key, algorithm, new AuthFileHead(ownerId, 0, secretLevelId, authUserId, permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark), null);
    }

    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId, String authUserId, int permission, Date downloadTime,
            String ipAddr, String macAddr, String extInfo) throws DrmException {
        this(out, key, algorithm, new WatermarkHead(ownerId, 0, secretLevelId, authUserId, permission, downloadTime, ipAddr, macAddr, extInfo), null);
    }

    public DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException {
        // A null or blank fileUuid becomes null, so the header gets no UUID; otherwise the text
        // UUID is converted to bytes.
        this(out, key, algorithm, new MbFileHead(ownerId, secretLevelId, ruleId), StringUtils.isNotBlank(fileUuid) ? DrmUUID.UUID2bytes(fileUuid) : null);
    }

    /**
     * Protected so that subclasses such as DrmSupplierEncryptOutputStream can supply their own
     * header builder.
     */
    protected DrmEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, FileHeadBuilder header, byte[] fileUUID) throws DrmException {
        super(out);
        this.algorithm = algorithm;
        try {
            // The body key and the written header come from the same header object, so the
            // decrypting side can derive the same key from the header's key and the caller's key.
            this.bodyKey = new FileEncryptorImpl(null, algorithm).generateBodyKey(header.getHeaderKey(), key);
            // Writing the header here puts it ahead of every body byte; a failed write surfaces
            // from the constructor as a DrmException.
            out.write(header.getHeader(fileUUID, key, algorithm));
        } catch (InvalidKeyException e) {
            throw new DrmException(e);
        } catch (IOException e) {
            throw new DrmException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Copies the slice, so the cache does not depend on later changes to b.
        byteCache.addBytes(Arrays.copyOfRange(b, off, off + len));
        // Only data the cache releases in 16-byte units is encrypted now; a null result means not
        // enough has arrived yet.
        writeEncrypted(byteCache.getBytesBySize(16));
    }

    @Override
    public void close() throws IOException {
        // Encrypts and writes whatever remains in the cache, then closes the underlying stream.
        writeEncrypted(byteCache.getOtherBytes());
        super.close();
    }

    private void writeEncrypted(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        try {
            CodeDecoder.encryptByteArraySimple(data, bodyKey, algorithm);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }
        out.write(data);
    }
}
