/*
 * Root bean of the SDK policy, with one property per section and only a no-arg constructor plus
 * getters and setters, so it can be filled by property-based JSON binding. The property names
 * match the keys the tests edit inside the stub server's policy object, for example
 * sdkInfo.permission and keyInfo.value. A section missing from the input leaves its field null,
 * and the lists are null rather than empty, so readers must check both cases.
 */
package cn.net.calladex.edi.policy;

import java.util.List;

public class SdkPolicy {

    /**
     * Holds the permission bits that the tests show deciding whether encryption and decryption are
     * allowed.
     */
    private SdkInfo sdkInfo;

    private String dynamicKey;

    /**
     * Holds the key whose value, when replaced, makes files encrypted under the old key
     * undecryptable in DecryptionTest.
     */
    private KeyInfo keyInfo;

    private List<Account> accounts;

    private List<UserLevelAuthInfo> authInfos;

    private List<SecretLevelInfo> secretLevelInfos;

    private List<UserLevelInfo> userLevelInfos;

    /**
     * Holds the API key entries; EncryptionTest expects verifyApiKey to accept only keys present
     * in the stub data.
     */
    private List<SdkAccount> sdkAccounts;

    public SdkPolicy() {}

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public void setSdkInfo(SdkInfo sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public String getDynamicKey() {
        return dynamicKey;
    }

    public void setDynamicKey(String dynamicKey) {
        this.dynamicKey = dynamicKey;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }

    public List<UserLevelAuthInfo> getAuthInfos() {
        return authInfos;
    }

    public void setAuthInfos(List<UserLevelAuthInfo> authInfos) {
        this.authInfos = authInfos;
    }

    public List<SecretLevelInfo> getSecretLevelInfos() {
        return secretLevelInfos;
    }

    public void setSecretLevelInfos(List<SecretLevelInfo> secretLevelInfos) {
        this.secretLevelInfos = secretLevelInfos;
    }

    public List<UserLevelInfo> getUserLevelInfos() {
        return userLevelInfos;
    }

    public void setUserLevelInfos(List<UserLevelInfo> userLevelInfos) {
        this.userLevelInfos = userLevelInfos;
    }

    public List<SdkAccount> getSdkAccounts() {
        return sdkAccounts;
    }

    public void setSdkAccounts(List<SdkAccount> sdkAccounts) {
        this.sdkAccounts = sdkAccounts;
    }
}
