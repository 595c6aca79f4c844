/*
 * Supplier-file encrypting output stream that reuses DrmEncryptOutputStream's header-then-body
 * scheme. Its SupplierFileHead has the authorization part switched off (authFileType false, auth
 * fields empty), department id 0, and no file UUID.
 */
package cn.net.calladex.edi.crypto;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.builder.SupplierFileHead;

import java.io.OutputStream;
import java.util.Date;

/**
 * 供应商文件加密输出流（无授权部分）
 */
public class DrmSupplierEncryptOutputStream extends DrmEncryptOutputStream {

    public DrmSupplierEncryptOutputStream(OutputStream out, byte[] key, byte algorithm, String ownerId, int secretLevelId, String[] supplierId, int permission,
            Date startTime, Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark, int openLimit) throws DrmException {
        super(out, key, algorithm, new SupplierFileHead(ownerId, 0, secretLevelId, false, null, 0, null, null, false, false, supplierId, permission, startTime, endTime,
                supportScreenWaterMark, supportPrintWaterMark, openLimit), null);
    }
}
