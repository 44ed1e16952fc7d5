/*
 * Adds the so and res namespace prefixes to a schema's prefix map during schema processing.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SomlSchema;

/**
 * Ensure that builtin prefixes are always provided.
 */
@Order(70)
public class SetInternalPrefixes implements SchemaExtension {
    @Override
    public void process(SomlSchema somlSchema) {
        Prefixes prefixes = somlSchema.getPrefixes();
        // putIfAbsent keeps any mapping the schema already gives these names.
        prefixes.putIfAbsent("so",
                "http://www.zenvatra.com/semantic-object/");
        prefixes.putIfAbsent("res",
                "http://www.zenvatra.com/semantic-object/result/");
    }
}
