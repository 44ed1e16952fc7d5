/*
 * Builds the YamlProcessor that reads schema documents into SomlSchema. It declares a String first
 * parameter and a model class second for the objects, types, properties and queries of SomlSchema,
 * the props of Shape and the roles of Rbac. Duplicate keys stay disallowed.
 */
package com.zenvatra.models.yaml;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.QueryShape;
import com.zenvatra.models.Rbac;
import com.zenvatra.models.Role;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

public class YamlToSomlObjectMapper {

    private YamlToSomlObjectMapper() {
    }

    /**
     * Each call builds and returns a new processor; nothing is cached.
     */
    public static YamlProcessor getProcessor() {
        return new YamlProcessorBuilder(SomlSchema.class)
                .addTypeDefinition(SomlSchema.class, "objects", String.class, Shape.class)
                .addTypeDefinition(SomlSchema.class, "types", String.class, ScalarType.class)
                .addTypeDefinition(SomlSchema.class, "properties", String.class, PropertyShape.class)
                .addTypeDefinition(Shape.class, "props", String.class, PropertyShape.class)
                .addTypeDefinition(SomlSchema.class, "queries", String.class, QueryShape.class)
                .addTypeDefinition(Rbac.class, "roles", String.class, Role.class)
                .build();
    }
}
