package com.zenvatra.models.extensions;

import com.zenvatra.models.SomlSchema;

/**
 * Simplifies the names of the schema objects when a vocabulary prefix is defined.
 */
@Order(30)
public class StripVocPrefixes implements SchemaExtension {
    @Override
    public void process(SomlSchema somlSchema) {
        // Names are simplified only when a vocabulary prefix exists to strip.
        if (somlSchema.getPrefixes().getVocabPrefix().isPresent()) {
            somlSchema.getObjects().simplifyNames();
        }
    }
}
