/*
 * Bean for the policy's key entry: the key text and an algorithm number. DecryptionTest replaces
 * value with another 32-digit hex string to make decryption fail.
 */
package cn.net.calladex.edi.policy;

public class KeyInfo {

    /** hex of the 16-byte enterprise key */
    private String value;

    private int algorithm;

    public KeyInfo() {}

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }
}
