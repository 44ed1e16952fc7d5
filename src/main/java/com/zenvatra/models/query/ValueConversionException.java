package com.zenvatra.models.query;

/**
 * An input value that cannot be converted to the requested scalar type.
 */
public class ValueConversionException extends RuntimeException {

    public ValueConversionException(String message) {
        super(message);
    }

    public ValueConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
