/*
 * Thin wrapper over HttpRequest that builds a GET request, lets callers chain options, and turns
 * the response into the body string or a DrmException. Options must be chained before request(),
 * because that call reads the status and the body.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.exception.DrmException;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.Map;

/**
 * DrmServer发出的GET请求
 */
public class Http {

    private final HttpRequest request;

    private Http(HttpRequest request) {
        this.request = request;
    }

    public static Http get(String url) {
        return new Http(HttpRequest.get(url));
    }

    /**
     * DRM服务器在内网，使用自有证书
     */
    public Http ssl() {
        request.trustAllCerts().trustAllHosts();
        return this;
    }

    public Http headers(Map<String, String> headers) {
        request.headers(headers);
        return this;
    }

    public String request() throws DrmException {
        try {
            int code = request.code();
            // Any status except 200, even another 2xx code such as 204, becomes a DrmException
            // that carries the URL and the status.
            if (code != 200) {
                throw new DrmException("request " + request.url() + " failed, status:" + code);
            }
            return request.body();
        } catch (HttpRequest.HttpRequestException e) {
            throw new DrmException("request " + request.url() + " failed.", e);
        }
    }
}
