package com.zenvatra.platform;

import com.zenvatra.models.SomlConversionException;

/**
 * Thrown when an object (the referer) refers to a class that is not defined within the schema.
 */
public class SomlClassShapeInvalidReferenceException extends SomlConversionException {

    public SomlClassShapeInvalidReferenceException(String message, String refererName, String referencedClassName) {
        super(message);
    }
}
