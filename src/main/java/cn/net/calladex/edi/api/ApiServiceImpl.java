/*
 * Turns each ApiService call into an HTTP exchange through one shared DrmServer. Policy and
 * supplier lookups are GET calls through request, which carry the server's credential headers;
 * permission queries go through post with a JSON body. Responses are parsed with JsonHelper into
 * ApiResult or SdkPolicyInfoResponse wrappers, a code other than 200 becomes an exception, and
 * otherwise the data field is returned. Every method catches all exceptions and rethrows them
 * wrapped in a new DrmException, so even the DrmException raised by its own checks arrives
 * wrapped.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.DsmLogger;
import cn.net.calladex.edi.util.FileHelper;
import cn.net.calladex.edi.util.JsonHelper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.List;

public class ApiServiceImpl implements ApiService {

    /**
     * Holds the host, scheme, credentials and path prefix; getPath picks both the URL prefix and,
     * in findFilePermission, the endpoint.
     */
    private DrmServer drmServer;

    public ApiServiceImpl(DrmServer drmServer) {
        this.drmServer = drmServer;
    }

    public SdkPolicyInfo readRemoteSdkPolicyInfo() throws DrmException {
        try {
            // With the default path "sdk" this requests "/sdk/policy/sdk"; a path of "agent" gives
            // "/agent/policy/sdk".
            String result = this.drmServer.request("/" + this.drmServer.getPath() + "/policy/sdk");
            if (result == null || "".equals(result)) {
                throw new DrmException("remote request get failed. result is empty!");
            }

            DsmLogger.info("readRemoteSdkPolicyInfo resp:" + result);

            SdkPolicyInfoResponse response = JsonHelper.fromJson(result, SdkPolicyInfoResponse.class);
            if (response.getCode() != 200) {
                throw new DrmException("remote request data parse failed. code:" + response.getCode() + ",message:"
                        + response.getMessage());
            }

            return response.getData();
        } catch (Exception e) {
            throw new DrmException("readRemoteSdkPolicyInfo:remote request failed.", e);
        }
    }

    public boolean updateSdkPolicyFile(File policyFile) throws DrmException {
        // The remote metadata is fetched before the local file is examined, so a server failure
        // throws and leaves the file untouched.
        SdkPolicyInfo sdkPolicyInfo = readRemoteSdkPolicyInfo();
        if (policyFile.exists()) {
            String hash = FileHelper.getFileMD5Hash(policyFile);
            DsmLogger.info("verify hash: local:" + hash + ", remote:" + sdkPolicyInfo.getHash());
            // A hash mismatch, or a missing local file in the else branch, downloads over
            // policyFile and returns true; equal hashes return false with no download.
            if (!sdkPolicyInfo.getHash().equals(hash)) {
                drmServer.download(sdkPolicyInfo.getDownloadUrl(), policyFile);
                return true;
            }
            return false;
        } else {
            this.drmServer.download(sdkPolicyInfo.getDownloadUrl(), policyFile);
            return true;
        }
    }

    public int findFilePermission(String account, String base64FileHeader, String fileMd5) throws DrmException {
        FileHeaderPermQuery query = new FileHeaderPermQuery(account, base64FileHeader, fileMd5);
        try {
            String request = JsonHelper.toJson(query);
            String url = null;
            // Only the exact path "agent" selects the agent endpoint; any other value, including
            // the default "sdk", uses the sdk one.
            if ("agent".equals(drmServer.getPath())) {
                url = "/agent/query/fileAllPermission";
            } else {
                url = "/sdk/permQuery/fileAllPermission";
            }
            String response = drmServer.post(url, request);
            ApiResult<Integer> result = JsonHelper.getMapper().readValue(response,
                    new TypeReference<ApiResult<Integer>>() {
                    });
            if (result.getCode() != 200) {
                throw new DrmException("request file all permission error:" + result.getMessage());
            }
            // The Integer data is unboxed here, inside the try, so a response with no data field
            // also reaches the caller as a DrmException.
            return result.getData();
        } catch (Exception e) {
            throw new DrmException("request file all permission error", e);
        }
    }

    public boolean hasReadPermission(String account, String base64FileHeader) throws DrmException {
        FileHeaderPermQuery query = new FileHeaderPermQuery(account, base64FileHeader);
        try {
            String request = JsonHelper.toJson(query);
            // This endpoint is fixed and does not follow drmServer.getPath().
            String response = drmServer.post("/sdk/permQuery/hasReadPermission", request);
            ApiResult<Boolean> result = JsonHelper.getMapper().readValue(response,
                    new TypeReference<ApiResult<Boolean>>() {
                    });
            if (result.getCode() != 200) {
                throw new DrmException("request file read permission error:" + result.getMessage());
            }
            return result.getData();

        } catch (Exception e) {
            throw new DrmException("request file read permission error", e);
        }
    }

    @Override
    @Deprecated
    public Page<SearchAccountResult> querySuppliers(String keyword, int page, int size) throws DrmException {
        // Always throws without contacting the server.
        throw new DrmException("not support page query suppliers");
    }

    @Override
    public List<SearchAccountResult> listAllSuppliers() throws DrmException {
        // This is a GET through request at "/<path>/suppliers", for example "/sdk/suppliers" with
        // the default path.
        String url = "/" + this.drmServer.getPath() + "/suppliers";
        try {
            String response = drmServer.request(url);
            ApiResult<List<SearchAccountResult>> result = JsonHelper.getMapper().readValue(response,
                    new TypeReference<ApiResult<List<SearchAccountResult>>>() {
                    });
            if (result.getCode() != 200) {
                throw new DrmException("list suppliers error:" + result.getMessage());
            }
            return result.getData();

        } catch (Exception e) {
            throw new DrmException("list suppliers error", e);
        }
    }
}
