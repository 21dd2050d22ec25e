/*
 * Subtype of A2bEasyException, so a catch of the base type also takes it; each constructor
 * forwards its message, cause or both unchanged.
 */
package info.obneto.a2beasy.transport;

import info.obneto.a2beasy.common.A2bEasyException;

public class TflApiException extends A2bEasyException {
    
    private static final long serialVersionUID = -2288769534691046979L;

    public TflApiException(String message) {
        super(message);
    }

    public TflApiException(Throwable cause) {
        super(cause);
    }

    public TflApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
