/*
 * Carries one supplier account as returned by the suppliers endpoint, adding a login name,
 * ukeyCount and mdmId to the fields held by SearchResult.
 */
package cn.net.calladex.edi.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored, so extra fields in server responses do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchAccountResult extends SearchResult {

    private String loginName;

    private long ukeyCount;
    
    private String mdmId;    


    /**
     * Jackson uses this no-argument constructor and the setters when reading ApiResult lists.
     */
    public SearchAccountResult() {}

    public SearchAccountResult(Long id, String name, String path, String loginName) {
        // Both field constructors pass the same fixed value 3 as the first SearchResult argument.
        super(3, id, name, path);
        this.loginName = loginName;
    }

    public SearchAccountResult(Long id, String name, String path,
            String loginName, long ukeyCount, String mdmId) {
        super(3, id, name, path);
        this.loginName = loginName;
        this.ukeyCount = ukeyCount;
        this.mdmId = mdmId;
    }

    public String getLoginName() {
        return loginName;
    }

    public long getUkeyCount() {
        return ukeyCount;
    }

    public void setUkeyCount(long ukeyCount) {
        this.ukeyCount = ukeyCount;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMdmId() {
        return mdmId;
    }

    public void setMdmId(String mdmId) {
        this.mdmId = mdmId;
    }


    @Override
    public String toString() {
        return "SearchAccountResult{" +
                "loginName='" + loginName + '\'' +
                ", ukeyCount=" + ukeyCount +
                ", mdmId='" + mdmId + '\'' +
                "} " + super.toString();
    }
}
