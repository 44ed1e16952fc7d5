package com.zenvatra.models.extensions;

import com.zenvatra.models.SomlSchema;

/**
 * Expands the schema with its default properties.
 */
@Order(10)
public class SetDefaultProperties implements SchemaExtension {
    /**
     * All expansion rules live in SomlSchema.expandSchema.
     */
    @Override
    public void process(SomlSchema somlSchema) {
        somlSchema.expandSchema();
    }
}
