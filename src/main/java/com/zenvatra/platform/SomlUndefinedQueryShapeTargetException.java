package com.zenvatra.platform;

import com.zenvatra.models.SomlConversionException;

/**
 * Thrown when a named query has no object to associate with.
 */
public class SomlUndefinedQueryShapeTargetException extends SomlConversionException {

    private final String queryKey;

    public SomlUndefinedQueryShapeTargetException(String message, String queryKey) {
        super(message);
        this.queryKey = queryKey;
    }

    public String getQueryKey() {
        return queryKey;
    }
}
