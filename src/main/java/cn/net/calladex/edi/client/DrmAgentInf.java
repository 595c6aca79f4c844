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

    void initConfig(DrmAgentConfig config) throws DrmException;

    DrmAgentConfig getConfig();

    void close();

    OutputStream decrypt(OutputStream os) throws DrmException;

    InputStream decrypt(InputStream is) throws DrmException;

    boolean isEncrypted(File file) throws DrmException;

    DrmFileInfo getDrmFileInfo(File file) throws DrmException;

    boolean isEncrypted(byte[] data) throws DrmException;

    DrmFileInfo getDrmFileInfo(byte[] data) throws DrmException;

    long encryptBasicFile(File file, String account, int flag) throws DrmException;

    OutputStream encryptBasicStream(OutputStream os, String account, int flag) throws DrmException;

    InputStream encryptBasicStream(InputStream is, String account, int flag) throws DrmException;

    long encryptAuthFile(File file, String account, int flag, String mdmId, int days, Date startDate,
                         Date restrictDate, boolean pageRestrict, boolean printRestrict) throws DrmException;

    OutputStream encryptAuthStream(OutputStream os, String account, int flag, String mdmId, int days, Date startDate,
                                   Date restrictDate, boolean pageRestrict, boolean printRestrict) throws DrmException;

    InputStream encryptAuthStream(InputStream is, String account, int flag, String mdmId, int days, Date startDate,
                                  Date expiredDate, boolean pageRestrict, boolean printRestrict) throws DrmException;

    OutputStream encryptSupplierStream(OutputStream os, String account, int flag, String[] supplier, int days,
                                       Date startDate, Date restrictDate, int userDays) throws DrmException;

    List<SearchAccountResult> listAllSuppliers() throws DrmException;

    long encryptSupplierFile(File file, String[] supplier, int days, Date startDate, Date restrictDate, boolean pageRestrict, boolean printRestrict, int userDays) throws DrmException;

    long encryptWatermarkAuthFile(File file, String account, int flag, String mdmId, int days, Date startDate,
                                  String watermarkText, String watermarkFont, String watermarkColor) throws DrmException;

    OutputStream encryptWatermarkAuthString(OutputStream os, String account, int flag, String mdmId, int days,
                                            Date startDate, String watermarkText, String watermarkFont, String watermarkColor)
            throws DrmException;

    long decrypt(File descFile) throws DrmException;

    int getFilePermission(File file, String account) throws DrmException;

    int getRemoteFilePermission(File file, String account) throws DrmException;

    SecretLevelInfo getSecretLevel(int level);

    int getFilePermission(byte[] fileContent, String account) throws DrmException;

    boolean hasReadPermission(File file, String account) throws DrmException;

    boolean hasReadPermission(byte[] fileContent, String account) throws DrmException;

    boolean verifyApiKey(String apiKey);

    OutputStream encryptMbStream(OutputStream os, String account, String mdmId, int versionKeepDays, String apiKey) throws DrmException;

    InputStream encryptMbStream(InputStream is, String account, String mdmId, int versionKeepDays, String apiKey) throws DrmException;

    long encryptMbFile(File file, String account, String mdmId, int versionKeepDays, String apiKey) throws DrmException;

    MbInfo readMbInfo(File file);

}
