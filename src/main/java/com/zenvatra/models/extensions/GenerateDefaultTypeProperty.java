/*
 * For schemas that have a vocab prefix, gives each non-abstract shape that lacks a type a default
 * one. The type is derived from the shape id through simplifyName and toShortIri, and an empty
 * type list is used when shortening fails.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;

import java.util.Collections;

/**
 * For all non-abstract shapes without a <code>type</code>, add a default one:
 *  <ul>
 *      <li><code>${shape-name}</code> if the shape is part the <code>vocab</code>prefix</li>
 *  </ul>
 */
@Order(40)
public class GenerateDefaultTypeProperty implements SchemaExtension {

    @Override
    public boolean canHandle(SomlSchema somlSchema) {
        return somlSchema.getSpecialPrefixes().getVocabPrefix().isPresent();
    }

    @Override
    public void process(SomlSchema somlSchema) {
        Prefixes prefixes = somlSchema.getPrefixes();
        Shapes objects = somlSchema.getObjects();
        for (Shape object : objects.values()) {
            // A shape is skipped when it is abstract or already has a non-empty type list; a null
            // type or an empty list both get a default.
            if (!(object.isAbstract() || (object.getType() != null && !object.getTypeAsList().isEmpty()))) {
                try {
                    object.setType(prefixes.toShortIri(object.getProps().simplifyName(object.getId())));
                } catch (InvalidSchemaException ise) {
                    // On failure an empty list is set, so the shape still has an explicit, empty
                    // type and processing continues.
                    object.setType(Collections.emptyList());
                }
            }
        }
    }

}
