/*
 * Plain bean for one account entry of SdkPolicy: a login name, a second name, and a boxed user
 * level id that stays null when absent.
 */
package cn.net.calladex.edi.policy;

public class Account {

    private String loginName;

    private String authName;

    private Long userLevelId;

    public Account() {}

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public Long getUserLevelId() {
        return userLevelId;
    }

    public void setUserLevelId(Long userLevelId) {
        this.userLevelId = userLevelId;
    }
}
