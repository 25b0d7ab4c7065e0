package com.calremex.tcmptappy.tcmp;

/**
 * Checked exception for bytes that are no valid TCMP packet, or a payload that does not fit its
 * command.
 */
public class MalformedPayloadException extends Exception {
    public MalformedPayloadException() {
    }

    public MalformedPayloadException(String detailMessage) {
        super(detailMessage);
    }

    public MalformedPayloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public MalformedPayloadException(Throwable cause) {
        super(cause);
    }
}
