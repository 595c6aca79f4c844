/*
 * Result value that holds either a success, with file UUID, author, secret level, rule id and
 * start date, or only an error code. The public constructor always sets code 0. error() goes
 * through the private constructor, so only the code is set and every other field stays null or 0.
 */
package cn.net.calladex.edi.api;

import java.util.Date;

public class MbInfo {

    /** 0 = success */
    private int code;

    private String fileUuid;

    private String authorId;

    private int secretLevelId;

    private String ruleId;

    private Date startKeepSecret;

    private MbInfo() {}

    public MbInfo(String fileUuid, String authorId, int secretLevelId, String ruleId, Date startKeepSecret) {
        this.code = 0;
        this.fileUuid = fileUuid;
        this.authorId = authorId;
        this.secretLevelId = secretLevelId;
        this.ruleId = ruleId;
        this.startKeepSecret = startKeepSecret;
    }

    /**
     * Callers must check getCode() before using the other getters, since an error instance returns
     * null strings, a null date and level 0.
     */
    public static MbInfo error(int code) {
        MbInfo info = new MbInfo();
        info.code = code;
        return info;
    }

    public int getCode() {
        return code;
    }

    public String getFileUuid() {
        return fileUuid;
    }

    public String getAuthorId() {
        return authorId;
    }

    public int getSecretLevelId() {
        return secretLevelId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public Date getStartKeepSecret() {
        return startKeepSecret;
    }
}
