/*
 * Bean describing a policy file: where to download it and a hash to compare it against. It is
 * filled through setters after the no-argument constructor.
 */
package cn.net.calladex.edi.api;

public class SdkPolicyInfo {

    /** MD5 of the policy file */
    private String hash;

    private String downloadUrl;

    public SdkPolicyInfo() {}

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
