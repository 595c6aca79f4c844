/*
 * Encrypts and decrypts data in a DRM format: a header built by FileHeadBuilder, followed by a
 * body encrypted in place in 16-byte-aligned chunks. Both directions derive the body key the same
 * way, by encrypting the first 16 bytes of the caller's key with the header's key in
 * generateBodyKey. Decryption reads a fixed 256-byte header and refuses the data if it is not
 * marked encrypted, if the SdkInfo permission bits do not allow it, or if the key digest does not
 * match. Only then does it stream the body back. The file variants write to a randomly named temp
 * file beside the source, copy it over the source and always delete it. The algorithm field is
 * shared mutable state read by every encrypt path, while stream decryption uses the algorithm
 * recorded in the header instead.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.client.DrmAgentImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.builder.DrmFileHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmExtInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.policy.SdkInfo;
import cn.net.calladex.edi.util.ByteCache;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.DsmLogger;
import cn.net.calladex.edi.util.RadixUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.UUID;
import java.util.logging.Level;

public class FileEncryptorImpl implements FileEncryptor {

    private final SdkInfo sdkInfo;
    /**
     * Written into the header and used for body encryption; changing it through setAlgorithm
     * affects later encrypt calls on the same instance, not files already written.
     */
    private byte algorithm;

    public FileEncryptorImpl(SdkInfo sdkInfo,byte algorithm) {
        this.sdkInfo = sdkInfo;
        this.algorithm = algorithm;
    }

    /**
     * The full SDK_DECRYPT bit allows any file. Without it, SDK_LIMIT_DECRYPT allows the file only
     * when the login name equals the author id, or the auth user id when the header carries
     * AuthFileInfo. With neither bit set the result is false.
     */
    private boolean verifyDecryptPermission(DrmFileInfo fileInfo) {
        if ((sdkInfo.getPermission() & DrmAgentImpl.SDK_DECRYPT) != 0) {
            return true;
        }

        // 文件所有权
        if ((sdkInfo.getPermission() & DrmAgentImpl.SDK_LIMIT_DECRYPT) != 0) {
            // 授权文件所有者
            if (fileInfo.getAuthorId() != null && fileInfo.getAuthorId().equals(sdkInfo.getLoginName())) {
                return true;
            }
            // 授权用户
            DrmExtInfo extInfo = fileInfo.getDrmExtInfo();
            if (extInfo != null && extInfo instanceof AuthFileInfo) {
                AuthFileInfo authFileInfo = (AuthFileInfo) extInfo;
                if (authFileInfo.getAuthUserId() != null && authFileInfo.getAuthUserId().equals(sdkInfo.getLoginName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setAlgorithm(byte algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public byte getAlgorithm() {
        return algorithm;
    }

    @Override
    public long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] key) throws DrmException {
        // Delegates with a null file UUID; whatever the header builder does with null decides the
        // header contents.
        return encrypt(is, os, header, null, key);
    }

    @Override
    public long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException {
        try {
            // The header is written before the body so that decrypt can read it first. The body
            // key comes from this same header key, so a body written with one header cannot be
            // read under another.
            byte[] headerKey = header.getHeaderKey();
            byte[] bodyKey = generateBodyKey(headerKey, key);

            // 写文件头
            os.write(header.getHeader(fileUUID, key, algorithm));
            // The returned size counts plaintext bytes read from the input, not the header or the
            // total bytes written.
            long copySize = copyFileDataWithEncrypt(is, os, bodyKey);

            os.flush();
            return copySize;
        } catch (InvalidKeyException e) {
            throw new DrmException(e);
        } catch (IOException e) {
            throw new DrmException(e);
        }
    }

    @Override
    public long decrypt(InputStream is, OutputStream os, byte[] key) throws DrmException {
        try {
            // The header always occupies the first 256 bytes of the stream, so after this read the
            // stream is positioned at the start of the encrypted body.
            byte[] fileHead = new byte[256];
            // 读取文件头
            IOUtils.read(is, fileHead);
            DrmFileHeadReader header = new DrmFileHeadReader(fileHead);
            if (!header.isEncryptFile()) {
                throw new DrmException("文件流非密文!");
            }

            // 计算口令摘要
            DrmFileInfo drmFileInfo = header.readFileInfo();
            // Permission is checked before the key digest, so a caller without rights gets the
            // permission error even when supplying the correct key.
            if (!verifyDecryptPermission(drmFileInfo)) {
                throw new DrmException("without DECRYPT permission of this file, please contact administrator.");
            }
            if (!matchesKeyDigest(drmFileInfo, key)) {
                throw new DrmException("密钥错误,无法解密!");
            }

            // Shadows the field on purpose in effect: the algorithm stored in the header wins, so
            // data encrypted under a different algorithm setting still decrypts correctly.
            byte algorithm = drmFileInfo.getAlgorithm();

            byte[] headerKey = header.getHeaderKey();
            byte[] bodyKey = generateBodyKey(headerKey, key);

            long copySize = copyFileDataWithDecrypt(is, os, bodyKey, algorithm);
            os.flush();
            return copySize;
        } catch (IOException e) {
            throw new DrmException(e);
        } catch (InvalidKeyException e) {
            throw new DrmException(e);
        }

    }

    // 文件头带密码摘要标记时，校验密钥的摘要
    static boolean matchesKeyDigest(DrmFileInfo drmFileInfo, byte[] key) {
        // The digest is compared only when the header's checksum field holds this marker; for any
        // other value every key passes this check and a wrong key goes undetected here. The check
        // value is turned into bytes, then hex, and compared to the hex string stored in the
        // header.
        if (drmFileInfo.getKeyCheckSum() == 0x5ABCB520) {
            int digestKeyValue = DrmFileHead.generatorKeyCheckNum(key);
            byte[] keyDigestValue = RadixUtils.int2bytes(digestKeyValue);
            return RadixUtils.bytesToHexString(keyDigestValue).equals(drmFileInfo.getKeyDigestValue());
        }
        return true;
    }

    @Override
    public long encryptFile(File srcFile, FileHeadBuilder header, byte[] key) throws DrmException {
        return encryptFile(srcFile, header, null, key);
    }

    /**
     * Every bad argument is logged and thrown before any stream is opened. Write access is
     * required because the encrypted result replaces the source file's contents.
     */
    @Override
    public long encryptFile(File srcFile, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException {
        //verify param
        if (srcFile == null) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误,加密文件为null");
            throw new DrmException("参数错误,加密文件为null");
        }
        if (srcFile.isDirectory()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "为isDirectory");
            throw new DrmException("参数错误,加密文件" + srcFile.getAbsolutePath() + "为isDirectory");
        }
        if (!srcFile.exists()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不存在");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不存在");
        }
        if (!srcFile.canRead()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不可读");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不可读");
        }
        if (!srcFile.canWrite()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误,加密文件" + srcFile.getAbsolutePath() + "不可写");
            throw new DrmException("参数错误,,加密文件" + srcFile.getAbsolutePath() + "不可写");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        long encryptSize = 0;

        // A dash-free random UUID makes the temp name unique, so concurrent calls in one directory
        // do not overwrite each other's temp files.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        File destFile = new File(srcFile.getParentFile(), uuid + "enc.tmp");
        try {
            // The source is read completely into the temp file before being overwritten. If
            // encryption throws, the copy never runs and the source stays as it was.
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            //加密文件
            encryptSize = encrypt(fis, fos, header, fileUUID, key);
            //复制到原文件
            FileUtils.copyFile(destFile, srcFile);
            return encryptSize;
        } catch (IOException e) {
            DsmLogger.getLog().log(Level.SEVERE, "IOException", e);
            throw new DrmException(e);
        } finally {
            // Streams are closed before the temp file is deleted, since an open file may fail to
            // delete; deleteQuietly swallows any such failure.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            //剔除掉临时文件
            FileUtils.deleteQuietly(destFile);
        }
    }

    @Override
    public long decrypt(File srcFile, byte[] key) throws DrmException {
        //verify param
        if (srcFile == null) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误, 解密文件为null");
            throw new DrmException("参数错误, 解密文件为null");
        }
        if (srcFile.isDirectory()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "为isDirectory");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "为isDirectory");
        }
        if (!srcFile.exists()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不存在");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不存在");
        }
        if (!srcFile.canRead()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可读");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可读");
        }
        if (!srcFile.canWrite()) {
            DsmLogger.getLog().log(Level.SEVERE, "参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可写");
            throw new DrmException("参数错误, 解密文件" + srcFile.getAbsolutePath() + "不可写");
        }

        long decryptSize = 0;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String uuid = UUID.randomUUID().toString().replace("-", "");
        File destFile = new File(srcFile.getParentFile(), uuid + "dec.tmp");
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            //解密文件
            decryptSize = decrypt(fis, fos, key);
            //复制到原文件
            FileUtils.copyFile(destFile, srcFile);
            return decryptSize;
        } catch (IOException e) {
            DsmLogger.getLog().log(Level.SEVERE, "IOException", e);
            throw new DrmException(e);
        } catch (DrmException de) {
            // Header, permission and key errors pass through unchanged so their messages survive;
            // the copy back never happened, so the source is intact.
            throw de;
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            //剔除掉临时文件
            FileUtils.deleteQuietly(destFile);
        }
    }

    @Override
    public byte[] generateBodyKey(byte[] headerKey, byte[] enterpriseKey) throws InvalidKeyException {
        // Only the first 16 bytes of the enterprise key are used; a shorter key makes arraycopy
        // throw. Working on a copy keeps the caller's key unchanged by the in-place encryption
        // below, which always uses algorithm 0 regardless of the field.
        byte[] bodyKey = new byte[16];
        int keySize = 16;
        System.arraycopy(enterpriseKey, 0, bodyKey, 0, keySize);
        // 使用文件头密钥加密企业密钥
        CodeDecoder.encryptByteArraySimple(bodyKey, headerKey, (byte) 0);
        return bodyKey;
    }

    // 加密文件数据流
    private long copyFileDataWithEncrypt(InputStream is, OutputStream os, byte[] secretKey) throws InvalidKeyException, IOException {
        byte[] readBuffer = null;
        byte[] writeBuffer = null;
        int transBytes = 0;
        long copySize = 0;

        ByteCache byteCache = new ByteCache();
        while (true) {
            // A fresh buffer each pass, with only transBytes of it handed to the cache, so stale
            // bytes from a short read are never added.
            readBuffer = new byte[1024];
            if ((transBytes = is.read(readBuffer)) == -1) {
                //  输出缓冲区中的剩余数据
                writeBuffer = byteCache.getOtherBytes();
                if (writeBuffer != null) {
                    CodeDecoder.encryptByteArraySimple(writeBuffer, secretKey, algorithm);
                    os.write(writeBuffer);
                }
                break;
            }

            // 复制原始数据，强制16字节倍数写文件
            byteCache.addBytes(readBuffer, transBytes);
            writeBuffer = byteCache.getBytesBySize(16);
            if (writeBuffer != null) {
                CodeDecoder.encryptByteArraySimple(writeBuffer, secretKey, algorithm);
                os.write(writeBuffer);
            }
            // Counts bytes read, so the total equals the plaintext length whatever the cache is
            // still holding.
            copySize += transBytes;
        }
        return copySize;
    }

    // 解密文件数据流
    private long copyFileDataWithDecrypt(InputStream is, OutputStream os, byte[] secretKey, byte algorithm) throws InvalidKeyException, IOException {
        byte[] readBuffer = null;
        byte[] writeBuffer = null;
        int transBytes = 0;
        long copySize = 0;

        ByteCache byteCache = new ByteCache();
        while (true) {
            readBuffer = new byte[1024];
            if ((transBytes = is.read(readBuffer)) == -1) {
                // 输出缓冲区中的剩余数据
                writeBuffer = byteCache.getOtherBytes();
                if (writeBuffer != null) {
                    CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
                    os.write(writeBuffer);
                }
                break;
            }
            byteCache.addBytes(readBuffer, transBytes);
            writeBuffer = byteCache.getBytesBySize(16);
            if (writeBuffer != null) {
                CodeDecoder.decryptByteArraySimple(writeBuffer, secretKey, algorithm);
                os.write(writeBuffer);
            }

            copySize += transBytes;
        }
        return copySize;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] fileKey) throws DrmException, InvalidKeyException, IOException {
        byte[] result = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            ByteCache byteCache = new ByteCache();
            //把数据缓冲进去
            byteCache.addBytes(data);
            while (true) {
                byte[] writeBuffer = byteCache.getBytesBySize(16);
                if (writeBuffer == null) {
                    writeBuffer = byteCache.getOtherBytes();
                    if (writeBuffer != null) {
                        CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
                        bos.write(writeBuffer);
                    }
                    break;
                }
                CodeDecoder.encryptByteArraySimple(writeBuffer, fileKey, algorithm);
                bos.write(writeBuffer);
            }
            // The result is captured inside the try, before the finally block closes the stream.
            result = bos.toByteArray();
        } finally {
            if (bos != null) {
                bos.flush();
            }
            IOUtils.closeQuietly(bos);
        }
        return result;
    }

}
