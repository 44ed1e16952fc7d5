/*
 * Reports an error for each tracked, non-synthetic shape whose inherits names one of
 * Shapes.SYSTEM_SHAPES. Schemas flagged internal skip the check and get the shared EMPTY response.
 */
package com.zenvatra.validator;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Validator of invalid system type inheritance
 */
public class SystemTypesInheritanceValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema schema) {
        // Boolean.TRUE.equals treats a null internal flag as false, so only an explicit true skips
        // validation.
        if (Boolean.TRUE.equals(schema.getInternal()))
            return OperationResponse.EMPTY;

        OperationResponse response = new OperationResponse();
        Shapes shapes = schema.getObjects();

        shapes.values().stream().filter(hasInheritanceDefined(shapes))
                .filter(shape -> Shapes.SYSTEM_SHAPES.contains(shape.getInherits()))
                .forEach(reportError(response));

        return response;
    }

    private Predicate<Shape> hasInheritanceDefined(Shapes shapes) {
        // Synthetic and untracked shapes are excluded, and so are shapes with no inherits, which
        // keeps null out of the SYSTEM_SHAPES lookup.
        return shape -> !shape.isSynthetic() && shapes.isTracked(shape.getId()) && Objects.nonNull(shape.getInherits());
    }

    private Consumer<Shape> reportError(OperationResponse response) {
        return shape -> response.addErrorMessage("soml.forbidden.shape.inheritance", shape.getId(), shape.getInherits());
    }
}
