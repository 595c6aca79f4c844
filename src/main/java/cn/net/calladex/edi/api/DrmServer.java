/*
 * Builds URLs from a host, port and scheme and performs the three kinds of HTTP calls the API
 * layer needs: an authenticated GET that returns the body as a string, a JSON POST, and a file
 * download. The secure flag chooses https and is read on every call, so one instance serves all
 * ApiServiceImpl requests.
 */
package cn.net.calladex.edi.api;

import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.DsmLogger;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class DrmServer {

    private String serverIp;

    private int port;

    private String loginName;

    private String password;

    private boolean secure;

    private String path;

    public DrmServer(String serverIp, int port, boolean secure, String loginName, String password, String path) {
        this.serverIp = serverIp;
        this.port = port;
        this.loginName = loginName;
        this.password = password;
        this.secure = secure;
        // A null path falls back to "sdk", so URLs built from getPath(), such as
        // "/sdk/policy/sdk", never contain "null".
        this.path = path == null ? "sdk" : path;
    }

    public String getPath() {
        return path;
    }

    public String request(String path) throws IOException, DrmException {
        String url = (secure ? "https://" : "http://") + serverIp + ":" + this.port + path;
        Http http = Http.get(url);
        if (secure) {
            http = http.ssl();
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("loginName", this.loginName);
        headers.put("password", this.password);
        headers.put("Connection", "close");
        http.headers(headers);
        return http.request();
    }

    public String post(String path, String body) throws IOException, DrmException {
        String url = (secure ? "https://" : "http://") + serverIp + ":" + this.port + path;

        HttpRequest request = HttpRequest.post(url).contentType("application/json", "UTF-8");
        request.send(body);
        return request.body();
    }

    public void download(String downloadUrl, File file) throws DrmException {
        try {
            HttpRequest request = HttpRequest.get(downloadUrl);

            DsmLogger.info("begin to download Policy file:" + downloadUrl);
            request.header("loginName", this.loginName);
            request.header("password", this.password);
            request.header("Connection", "close");
            // ok() sends the request, so the headers above must be set before it; any status other
            // than 200 throws before receive writes to the file.
            if (!request.ok()) {
                throw new DrmException("download failed, http status:" + request.code());
            }
            request.receive(file);
            DsmLogger.getLog().log(Level.INFO,
                    "download " + file.getAbsolutePath() + " from " + downloadUrl + "successfully.");
        } catch (Exception e) {
            throw new DrmException("download file failed from:" + downloadUrl, e);
        }
    }

}
