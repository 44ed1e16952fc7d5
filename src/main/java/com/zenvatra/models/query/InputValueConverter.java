package com.zenvatra.models.query;

import com.zenvatra.models.ScalarType;

/**
 * Converts GraphQL input values (a scalar, a list, or a {@code {value, lang}} map for language
 * strings) to the internal value for the given scalar type. Bad input throws
 * {@link ValueConversionException}.
 */
public interface InputValueConverter {

    Object convert(Object value, ScalarType type);

    /**
     * Like {@link #convert(Object, ScalarType)}, also for nested maps and lists.
     */
    Object convertComplexValue(Object value, ScalarType type);
}
