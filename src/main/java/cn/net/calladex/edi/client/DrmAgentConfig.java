/*
 * Mutable settings bean for the agent: server address, port, whether the connection is secure,
 * login user and password, two paths, and the policy refresh interval. Every field holds the Java
 * default (null, 0 or false) until a setter runs, so an interval that is never set reads as 0
 * minutes.
 */
package cn.net.calladex.edi.client;

public class DrmAgentConfig {

    private String serverIp;

    private int port;

    private boolean secure;

    private String userId;

    private String password;

    private String path;

    private String policyPath;

    /** minutes */
    private int policyRefreshInterval;

    public DrmAgentConfig() {}

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPolicyPath() {
        return policyPath;
    }

    public void setPolicyPath(String policyPath) {
        this.policyPath = policyPath;
    }

    /**
     * The value is in minutes, so a caller scheduling in milliseconds must convert it; for
     * example, 5 becomes 300000.
     */
    public int getPolicyRefreshInterval() {
        return policyRefreshInterval;
    }

    public void setPolicyRefreshInterval(int policyRefreshInterval) {
        this.policyRefreshInterval = policyRefreshInterval;
    }
}
