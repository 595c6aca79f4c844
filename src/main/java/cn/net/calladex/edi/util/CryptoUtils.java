/*
 * Decrypts a whole stream in memory. It reads every byte, takes the MD5 of the key text's UTF-8
 * bytes as the cipher key, and passes the array to CodeDecoder, which changes it in place. The
 * stream is not closed here.
 */
package cn.net.calladex.edi.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    /**
     * 读取整个流，并以密钥文本的MD5为密钥解密
     */
    public static byte[] decrypt(InputStream in, String key, byte algorithm) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] data = IOUtils.toByteArray(in);
        // An MD5 digest is always 16 bytes, which fits the AES-128 key size that CodeDecoder's
        // algorithm 0 uses.
        byte[] md5Key = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        CodeDecoder.decryptByteArraySimple(data, md5Key, algorithm);
        return data;
    }
}
