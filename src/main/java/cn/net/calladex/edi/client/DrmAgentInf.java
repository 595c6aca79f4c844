/*
 * Declares the client agent's operations: configuration, detecting and describing encrypted files
 * or byte arrays, encrypting under several authorization models, decrypting, and permission checks
 * by account. Most encryption operations come in three shapes: a File variant returning a long,
 * and OutputStream and InputStream variants that take and return a stream. DrmAgent.getInstance
 * hands out an implementation that has already received its config through initConfig.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.MbInfo;
import cn.net.calladex.edi.api.SearchAccountResult;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.policy.SecretLevelInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface DrmAgentInf {

    /**
     * DrmAgent calls this once while building its singleton, passing the values read from
     * drm-config.properties.
     */
    void initConfig(DrmAgentConfig config) throws DrmException;

    DrmAgentConfig getConfig();

    void close();

    OutputStream decrypt(OutputStream os) throws DrmException;

    InputStream decrypt(InputStream is) throws DrmException;

    boolean isEncrypted(File file) throws DrmException;

    DrmFileInfo getDrmFileInfo(File file) throws DrmException;

    boolean isEncrypted(byte[] data) throws DrmException;

    DrmFileInfo getDrmFileInfo(byte[] data) throws DrmException;

    long encryptBasicFile(File srcFile, String authorId, int secretLevelId) throws DrmException;

    OutputStream encryptBasicStream(OutputStream outputStream, String ownerId, int secretLevelId) throws DrmException;

    InputStream encryptBasicStream(InputStream inputStream, String ownerId, int secretLevelId) throws DrmException;

    /**
     * Auth variants add a single authorized user, a permission code, a start and end time, and
     * screen and print watermark flags to the basic owner and secret level.
     */
    long encryptAuthFile(File srcFile, String authorId, int secretLevelId, String authUserId, int permission, Date startTime,
                         Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException;

    OutputStream encryptAuthStream(OutputStream outputStream, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime,
                                   Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException;

    InputStream encryptAuthStream(InputStream inputStream, String ownerId, int secretLevelId, String authUserId, int permission, Date startTime,
                                  Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException;

    /**
     * Supplier variants take an array of supplier ids and an openLimit in place of one authorized
     * user.
     */
    OutputStream encryptSupplierStream(OutputStream outputStream, String ownerId, int secretLevelId, String[] supplierId, int permission,
                                       Date startTime, Date endTime, int openLimit) throws DrmException;

    List<SearchAccountResult> listAllSuppliers() throws DrmException;

    long encryptSupplierFile(File srcFile, String[] supplierId, int permission, Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark, int openLimit) throws DrmException;

    /**
     * Watermark variants replace the time window and flags with a download time, IP address, MAC
     * address and extra info.
     */
    long encryptWatermarkAuthFile(File srcFile, String authorId, int secretLevelId, String authUserId, int permission, Date downloadTime,
                                  String ipAddr, String macAddr, String extInfo) throws DrmException;

    OutputStream encryptWatermarkAuthString(OutputStream out, String ownerId, int secretLevelId, String authUserId, int permission,
                                            Date downloadTime, String ipAddr, String macAddr, String extInfo)
            throws DrmException;

    long decrypt(File srcFile) throws DrmException;

    /**
     * Permission checks take the account to test and accept either a File or raw header bytes.
     */
    int getFilePermission(File file, String account) throws DrmException;

    int getRemoteFilePermission(File file, String account) throws DrmException;

    SecretLevelInfo getSecretLevel(int level);

    int getFilePermission(byte[] headerData, String account) throws DrmException;

    boolean hasReadPermission(File file, String account) throws DrmException;

    boolean hasReadPermission(byte[] fileHeader, String account) throws DrmException;

    boolean verifyApiKey(String apiKey);

    /**
     * The Mb variants identify the file by fileUuid and take a ruleId; readMbInfo takes a File and
     * declares no DrmException.
     */
    OutputStream encryptMbStream(OutputStream outputStream, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException;

    InputStream encryptMbStream(InputStream inputStream, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException;

    long encryptMbFile(File srcFile, String fileUuid, String ownerId, int secretLevelId, String ruleId) throws DrmException;

    MbInfo readMbInfo(File file);

}
