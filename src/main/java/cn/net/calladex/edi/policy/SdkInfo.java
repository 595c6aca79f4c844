/*
 * Bean for the SDK login section of the policy: its name and password, further logins, and a
 * permission bit mask.
 */
package cn.net.calladex.edi.policy;

import java.util.Map;

public class SdkInfo {

    private String loginName;

    private String password;

    /** login name -> MD5 hex of its password */
    private Map<String, String> extendsLoginInfo;

    /** bits: 1 encrypt, 2 decrypt, 4 limited decrypt, 8 read documents */
    private int permission;

    public SdkInfo() {}

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, String> getExtendsLoginInfo() {
        return extendsLoginInfo;
    }

    public void setExtendsLoginInfo(Map<String, String> extendsLoginInfo) {
        this.extendsLoginInfo = extendsLoginInfo;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }
}
