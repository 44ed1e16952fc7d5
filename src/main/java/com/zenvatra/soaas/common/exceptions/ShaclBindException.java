/*
 * Unchecked exception carrying an error code alongside its message for callers to read.
 */
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class ShaclBindException extends RuntimeException {

    /**
     * Stored as given, possibly null.
     */
    private final ErrorCode errorCode;

    public ShaclBindException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
