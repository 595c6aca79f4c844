/*
 * Declares the calls an SDK client makes to the remote DRM server: syncing the local SDK policy
 * file, asking for a recipient's permission code or read right on an encrypted file header, and
 * listing suppliers. ApiServiceImpl implements it over DrmServer, and every failure reaches
 * callers as a DrmException.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.exception.DrmException;

import java.io.File;
import java.util.List;

/**
 * Callers should use listAllSuppliers for supplier data, because the paged querySuppliers is
 * deprecated and ApiServiceImpl always throws for it instead of returning a page.
 */
public interface ApiService {

    /**
     * 远程读取是否有策略
     *
     * @param policyFile 本地策略文件
     * @return ture=有新的策略被更新以，false= 远程策略和本地的未有变更
     * @throws DrmException 如果读取远程策略或下载失败
     */
    boolean updateSdkPolicyFile(File policyFile) throws DrmException;

    /**
     * 查询接收者( 用户名 account )对文件<code>base64FileHeader</code>，<code>fileMd5</code>的权限
     *
     * @param account          文件接收者
     * @param base64FileHeader 文件加密头信息 base 64
     * @param fileMd5          文件md5
     * @return 权限码
     * @throws DrmException 如果发生任何查询错误
     */
    int findFilePermission(String account, String base64FileHeader, String fileMd5) throws DrmException;

    /**
     * 查询用户对文件<code>base64FileHeader</code>是否有读权限
     *
     * @param account          文件接收者
     * @param base64FileHeader 文件加密头信息 base 64
     * @return true - 已授权 false - 未授权
     * @throws DrmException 如果发生任何查询错误
     */
    boolean hasReadPermission(String account, String base64FileHeader) throws DrmException;

    /**
     * @deprecated 此功能不支持分页
     * @see #listAllSuppliers() 查询全部供应商信息
     *
     * @param keyword 关键字
     * @param page 当前页码
     * @param size 每页数量
     */
    @Deprecated
    Page<SearchAccountResult> querySuppliers(String keyword, int page, int size) throws DrmException;

    /**
     * 查询全部供应商信息
     */
    List<SearchAccountResult> listAllSuppliers() throws DrmException;
    
}
