package com.zenvatra.models.extensions;

import com.zenvatra.models.SomlSchema;

/**
 * A small helper interface to transform a schema according to some rules.
 */
public interface SchemaExtension {
    /**
     * Transforms the schema.
     *
     * @param somlSchema to transform
     */
    void process(SomlSchema somlSchema);

    /**
     * By default an extension applies to every schema.
     */
    default boolean canHandle(SomlSchema somlSchema) {
        return true;
    }
}
