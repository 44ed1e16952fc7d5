/*
 * Warns about shapes that are not searchable yet have properties marked searchable. validate
 * creates a response and hands the schema's objects to validateShapes, which runs the one
 * misconfiguration check. Each offending shape adds a single warning naming its id and its
 * searchable property names joined by commas.
 */
package com.zenvatra.validator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validator for SOML Schema specific search configuration
 */
public class SearchConfigValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema soml) {
        OperationResponse response = new OperationResponse();
        validateShapes(soml.getObjects(), response);
        return response;
    }

    private void validateShapes(Shapes shapes, OperationResponse response) {
        checkForMisconfiguredProperties(shapes, response);
    }

    private void checkForMisconfiguredProperties(Shapes shapes, OperationResponse response) {
        // Only non-searchable shapes are inspected. Property names come from getAllProperties and
        // are collected into a set, so they appear once each, in no fixed order in the warning.
        shapes.values().stream().filter(shape -> !shape.isSearchable()).forEach(shape -> {
            Set<String> searchableProperties = getAllSearchableProperties(shape);
            if (!searchableProperties.isEmpty()) {
                response.addWarningMessage("warn.misconfigured.properties.search", shape.getId(),
                        String.join(", ", searchableProperties));
            }
        });
    }

    private Set<String> getAllSearchableProperties(Shape shape) {
        return shape.getAllProperties().values().stream().filter(PropertyShape::isSearchable).map(PropertyShape::getName)
                .collect(Collectors.toSet());
    }
}
