/*
 * Checked exception that CommandFamily.parseResponse declares for response codes it does not
 * recognize, so callers of parseResponse must catch or rethrow it.
 */
package com.calremex.tcmptappy.tcmp.common;

public class ResponseCodeNotSupportedException extends Exception {
    public ResponseCodeNotSupportedException() {
    }

    public ResponseCodeNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    public ResponseCodeNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseCodeNotSupportedException(Throwable cause) {
        super(cause);
    }
}
