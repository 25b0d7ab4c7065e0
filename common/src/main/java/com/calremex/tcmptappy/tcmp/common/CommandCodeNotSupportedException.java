/*
 * Checked exception that CommandFamily.parseCommand declares for command codes it cannot map; its
 * constructors only forward message and cause to Exception.
 */
package com.calremex.tcmptappy.tcmp.common;

public class CommandCodeNotSupportedException extends Exception {
    /**
     * Leaves both message and cause null.
     */
    public CommandCodeNotSupportedException() {
    }

    public CommandCodeNotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    public CommandCodeNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandCodeNotSupportedException(Throwable cause) {
        super(cause);
    }
}
