/*
 * Bean holding one secret level number from the policy.
 */
package cn.net.calladex.edi.policy;

public class SecretLevelInfo {

    private int level;

    public SecretLevelInfo() {}

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
