/*
 * Permission table for one user level: an owner permission plus a list of secret-level and
 * permission pairs held in the nested SecretLevelAuth. Both classes are beans with no-arg
 * constructors, so they can be bound from JSON. The list is null when absent, and this class
 * contains no lookup over it.
 */
package cn.net.calladex.edi.policy;

import java.util.List;

public class UserLevelAuthInfo {

    private Long userLevelId;

    private int ownerPermission;

    private List<SecretLevelAuth> secretLevelAuth;

    public UserLevelAuthInfo() {}

    /**
     * Sets only the id; ownerPermission stays 0 and secretLevelAuth stays null until their setters
     * run.
     */
    public UserLevelAuthInfo(Long userLevelId) {
        this.userLevelId = userLevelId;
    }

    public Long getUserLevelId() {
        return userLevelId;
    }

    public void setUserLevelId(Long userLevelId) {
        this.userLevelId = userLevelId;
    }

    public int getOwnerPermission() {
        return ownerPermission;
    }

    public void setOwnerPermission(int ownerPermission) {
        this.ownerPermission = ownerPermission;
    }

    public List<SecretLevelAuth> getSecretLevelAuth() {
        return secretLevelAuth;
    }

    public void setSecretLevelAuth(List<SecretLevelAuth> secretLevelAuth) {
        this.secretLevelAuth = secretLevelAuth;
    }

    /**
     * Static, so instances can be created without an enclosing UserLevelAuthInfo; a no-arg binder
     * needs that.
     */
    public static class SecretLevelAuth {

        private int level;

        private int permission;

        public SecretLevelAuth() {}

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getPermission() {
            return permission;
        }

        public void setPermission(int permission) {
            this.permission = permission;
        }
    }
}
