package com.zenvatra.models;

/**
 * A SOML schema could not be converted to another model.
 */
public class SomlConversionException extends Exception {

    public SomlConversionException(String message) {
        super(message);
    }

    public SomlConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
