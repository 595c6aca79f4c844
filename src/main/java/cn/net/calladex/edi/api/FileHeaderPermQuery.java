/*
 * Request value that pairs an account with a file header given as Base64 text and, optionally, the
 * file's MD5. It has no setters, and the two-argument constructor leaves fileMd5 null.
 */
package cn.net.calladex.edi.api;

public class FileHeaderPermQuery {

    private String account;

    private String base64FileHeader;

    private String fileMd5;

    public FileHeaderPermQuery(String account, String base64FileHeader) {
        this.account = account;
        this.base64FileHeader = base64FileHeader;
    }

    public FileHeaderPermQuery(String account, String base64FileHeader, String fileMd5) {
        this.account = account;
        this.base64FileHeader = base64FileHeader;
        this.fileMd5 = fileMd5;
    }

    public String getAccount() {
        return account;
    }

    public String getBase64FileHeader() {
        return base64FileHeader;
    }

    public String getFileMd5() {
        return fileMd5;
    }
}
