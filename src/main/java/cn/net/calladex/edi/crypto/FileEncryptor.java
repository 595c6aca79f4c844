/*
 * Contract for stream and file encryption with a pluggable header builder, for decryption, and for
 * deriving the body key. Encryption takes a FileHeadBuilder that supplies both the header bytes
 * and the header key, while decryption needs only the key because the header travels with the
 * data. The stream classes derive the body key through generateBodyKey from the header key and the
 * caller's key.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.FileHeadBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

public interface FileEncryptor {

    void setAlgorithm(byte algorithm);

    byte getAlgorithm();

    long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] key) throws DrmException;

    long encrypt(InputStream is, OutputStream os, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException;

    long decrypt(InputStream is, OutputStream os, byte[] key) throws DrmException;

    long encryptFile(File srcFile, FileHeadBuilder header, byte[] key) throws DrmException;

    long encryptFile(File srcFile, FileHeadBuilder header, byte[] fileUUID, byte[] key) throws DrmException;

    long decrypt(File srcFile, byte[] key) throws DrmException;

    byte[] generateBodyKey(byte[] headerKey, byte[] enterpriseKey) throws InvalidKeyException;

    byte[] encrypt(byte[] data, byte[] fileKey) throws DrmException, InvalidKeyException, IOException;

}
