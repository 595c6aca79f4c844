/*
 * The encrypt and decrypt entry points differ only in the cipher mode they pass to crypt. Both
 * overwrite the caller's array and return nothing.
 */
package cn.net.calladex.edi.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 按16字节分组原地加解密，长度不变。
 * 算法0为AES-128：每个完整分组单独加密（ECB，无填充）；不足16字节的尾部与全零分组的密文异或。
 */
public class CodeDecoder {

    public static void encryptByteArraySimple(byte[] data, byte[] key, byte algorithm) throws InvalidKeyException {
        crypt(data, key, algorithm, Cipher.ENCRYPT_MODE);
    }

    public static void decryptByteArraySimple(byte[] data, byte[] key, byte algorithm) throws InvalidKeyException {
        crypt(data, key, algorithm, Cipher.DECRYPT_MODE);
    }

    private static void crypt(byte[] data, byte[] key, byte algorithm, int mode) throws InvalidKeyException {
        // Any algorithm other than 0 is rejected as InvalidKeyException before the data is
        // touched.
        if (algorithm != 0) {
            throw new InvalidKeyException("unsupported algorithm:" + algorithm);
        }
        try {
            // AES accepts only 16-, 24- or 32-byte keys; any other length fails in init with
            // InvalidKeyException.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Counts the bytes that form whole blocks. For example, 4103 bytes gives 4096, which
            // leaves a 7-byte tail.
            int blocks = data.length / 16 * 16;
            if (blocks > 0) {
                cipher.init(mode, keySpec);
                // Input and output are the same array at offset 0; ECB transforms each block
                // alone, so writing in place does not disturb later blocks.
                cipher.doFinal(data, 0, blocks, data, 0);
            }
            if (blocks < data.length) {
                // The tail always uses ENCRYPT_MODE, even during decryption, so both directions
                // XOR with the same mask and a second pass undoes the first.
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                byte[] mask = cipher.doFinal(new byte[16]);
                for (int i = blocks; i < data.length; i++) {
                    // The tail is under 16 bytes, so only the first data.length - blocks mask
                    // bytes are used: 7 of the 16 for a 4103-byte array.
                    data[i] ^= mask[i - blocks];
                }
            }
        } catch (InvalidKeyException e) {
            // A bad key stays a checked InvalidKeyException; other cipher failures, such as a
            // missing transformation, become unchecked.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
