/*
 * An InputValueConverter that converts nothing: both methods ignore the scalar type and return the
 * value they were given.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.ScalarType;

/**
 * Returns every value unchanged.
 */
public class PassThroughInputValueConverter implements InputValueConverter {

    /**
     * It holds no state, so this one instance can be shared.
     */
    public static final PassThroughInputValueConverter INSTANCE = new PassThroughInputValueConverter();

    @Override
    public Object convert(Object value, ScalarType type) {
        return value;
    }

    @Override
    public Object convertComplexValue(Object value, ScalarType type) {
        return value;
    }
}
