/*
 * Bean holding one user level number from the policy.
 */
package cn.net.calladex.edi.policy;

public class UserLevelInfo {

    private int level;

    public UserLevelInfo() {}

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
