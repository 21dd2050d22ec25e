/*
 * Checked base exception for the application; each constructor hands its message, cause or both
 * straight to Exception unchanged.
 */
package info.obneto.a2beasy.common;

public class A2bEasyException extends Exception {

    private static final long serialVersionUID = -8070846339472136118L;

    public A2bEasyException(String message) {
        super(message);
    }

    public A2bEasyException(Throwable cause) {
        super(cause);
    }

    public A2bEasyException(String message, Throwable cause) {
        super(message, cause);
    }
}
