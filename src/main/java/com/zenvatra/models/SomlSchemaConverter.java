/*
 * Converts a SomlSchema into type E and reports whether it is enabled.
 */
package com.zenvatra.models;

public interface SomlSchemaConverter<E> {
    E convert(SomlSchema somlSchema) throws SomlConversionException;

    boolean isEnabled();
}
