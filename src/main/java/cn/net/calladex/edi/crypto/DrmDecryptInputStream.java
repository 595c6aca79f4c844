/*
 * Decrypting input stream. The constructor reads the header straight from the source and hands it
 * to readHeader, which checks it against the key and derives the body key before target is set.
 * After that, each read pushes only body ciphertext through the decryptor into the shared buffer
 * and returns plaintext.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.util.DrmFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;

/**
 * 解密输入流：创建时读取并校验文件头，读出的是明文
 */
public class DrmDecryptInputStream extends DrmFilterInputStream {

    public DrmDecryptInputStream(InputStream in, byte[] key) throws IOException, InvalidKeyException {
        super(in);
        DrmDecryptOutputStream decryptor = new DrmDecryptOutputStream(buffer, key);
        decryptor.readHeader(DrmFileUtils.readHeadData(in));
        target = decryptor;
    }
}
