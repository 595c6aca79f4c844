/*
 * Turns ciphertext written into it into plaintext on the underlying stream. Until a body key
 * exists, written bytes fill a 256-byte header buffer. Once the buffer is full, readHeader checks
 * the encrypted-file mark and the key digest, then sets the body key and algorithm. Later bytes
 * are cached and decrypted in 16-byte units, and close decrypts what is left.
 * DrmDecryptInputStream calls readHeader up front, so its writes go straight to the body.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * 解密输出流：写入密文（文件头+正文），输出明文；尾部在close时写出
 */
public class DrmDecryptOutputStream extends FilterOutputStream {

    private final byte[] key;
    private final ByteCache byteCache = new ByteCache();
    /**
     * Header size is fixed at 256 bytes, and readHeader rejects any other length.
     */
    private final byte[] head = new byte[256];
    private int headLength = 0;
    /**
     * Stays null until a header is accepted; write and close use it to tell the header phase from
     * the body phase.
     */
    private byte[] bodyKey;
    private byte algorithm;

    public DrmDecryptOutputStream(OutputStream out, byte[] key) {
        super(out);
        this.key = key;
    }

    /**
     * 读取文件头，得到正文密钥和算法
     */
    void readHeader(byte[] fileHead) throws IOException, InvalidKeyException {
        try {
            // A header of the wrong length, or one without the encrypted-file mark, falls through
            // to the not-ciphertext error at the end.
            if (fileHead.length == head.length) {
                DrmFileHeadReader header = new DrmFileHeadReader(fileHead);
                if (header.isEncryptFile()) {
                    DrmFileInfo fileInfo = header.readFileInfo();
                    // The caller's key is checked against the digest stored in the header before
                    // any key is derived, so a wrong key fails here with an IOException.
                    if (!FileEncryptorImpl.matchesKeyDigest(fileInfo, key)) {
                        throw new IOException("密钥错误,无法解密!");
                    }
                    algorithm = fileInfo.getAlgorithm();
                    // Uses the header's own key plus the caller's key, the same inputs
                    // DrmEncryptOutputStream used, so the body key matches the one used for
                    // encryption.
                    bodyKey = new FileEncryptorImpl(null, algorithm).generateBodyKey(header.getHeaderKey(), key);
                    return;
                }
            }
        } catch (DrmException e) {
            throw new IOException(e);
        }
        throw new IOException("文件流非密文!");
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (bodyKey == null) {
            // Takes only as many bytes as the header still lacks. For example, with 200 header
            // bytes held and a 100-byte write, 56 complete the header and 44 go on to the body.
            int headBytes = Math.min(len, head.length - headLength);
            System.arraycopy(b, off, head, headLength, headBytes);
            headLength += headBytes;
            off += headBytes;
            len -= headBytes;
            // The header is still incomplete, so there is nothing to decrypt yet.
            if (headLength < head.length) {
                return;
            }
            try {
                readHeader(head);
            } catch (InvalidKeyException e) {
                throw new IOException(e);
            }
        }
        // The cache gets its own copy of just the body slice, so the caller's array is never
        // changed.
        byteCache.addBytes(Arrays.copyOfRange(b, off, off + len));
        // Asks the cache for data in 16-byte units; writeDecrypted skips a null result, which
        // means nothing is ready.
        writeDecrypted(byteCache.getBytesBySize(16));
    }

    @Override
    public void close() throws IOException {
        try {
            // If fewer than 256 bytes ever arrived, the stream was never ciphertext; the finally
            // block still closes the underlying stream.
            if (bodyKey == null) {
                throw new IOException("文件流非密文!");
            }
            // Decrypts whatever the cache still holds after the block-sized writes.
            writeDecrypted(byteCache.getOtherBytes());
        } finally {
            super.close();
        }
    }

    private void writeDecrypted(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        try {
            CodeDecoder.decryptByteArraySimple(data, bodyKey, algorithm);
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }
        out.write(data);
    }
}
