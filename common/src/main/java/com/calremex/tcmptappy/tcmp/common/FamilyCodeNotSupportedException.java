/*
 * Checked exception holding only an optional message and cause, so any method throwing it must
 * declare it and its callers must catch or rethrow it.
 */
package com.calremex.tcmptappy.tcmp.common;

public class FamilyCodeNotSupportedException extends Exception {
    public FamilyCodeNotSupportedException() {
    }

    public FamilyCodeNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    public FamilyCodeNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public FamilyCodeNotSupportedException(Throwable cause) {
        super(cause);
    }
}
