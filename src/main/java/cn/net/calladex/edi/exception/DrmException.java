/*
 * Checked exception used across the library. Its constructors take a message, a cause, or both, so
 * lower-level errors can be wrapped.
 */
package cn.net.calladex.edi.exception;

public class DrmException extends Exception {

    private static final long serialVersionUID = 1L;

    public DrmException(String message) {
        super(message);
    }

    public DrmException(String message, Throwable cause) {
        super(message, cause);
    }

    public DrmException(Throwable cause) {
        super(cause);
    }
}
