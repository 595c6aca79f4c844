/*
 * Bean holding one API key from the policy's sdkAccounts list.
 */
package cn.net.calladex.edi.policy;

public class SdkAccount {

    private String apiKey;

    public SdkAccount() {}

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
