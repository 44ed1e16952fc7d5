/*
 * Reports an error for each tracked, non-synthetic object whose designated name property is
 * optional. It also reports one whose name property is multivalued, unless its scalar type
 * supports language strings. The property is looked up by shape.getName(), filtered by
 * isNotSingleValue and reported with its min and max cardinality.
 */
package com.zenvatra.validator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * The validator ensures that the name attribute has cardinality set to one
 */
public class ObjectNameCardinalityValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        var response = new OperationResponse();
        Shapes objects = somlSchema.getObjects();
        for (Shape shape : objects.values()) {
            // Shapes whose named property cannot be found yield an empty Optional and are silently
            // passed over.
            if (objects.isTracked(shape.getId()) && hasDefinedName(shape)) {
                shape.getProperty(shape.getName())
                        .filter(this::isNotSingleValue)
                        .ifPresent(nameProp -> reportError(response, shape, nameProp));
            }
        }

        return response;
    }

    private boolean hasDefinedName(Shape shape) {
        // The shape must be non-synthetic, have a tracked "name" attribute and have a non-null
        // name value.
        return !shape.isSynthetic() && shape.isTracked("name") && shape.getName() != null;
    }

    private boolean isNotSingleValue(PropertyShape nameShape) {
        // A multivalued language-string scalar passes as long as it is required, while any
        // non-required name property fails whatever its type.
        return (nameShape.isMultivalued() && nameShape.isScalarType()
                && !nameShape.getScalarType().isLangStringSupported())
                || !nameShape.isRequired();
    }

    private void reportError(OperationResponse response, Shape shape, PropertyShape nameShape) {
        // Literal name properties get the literal-specific key; all others get the key that also
        // asks for a single value.
        String message = nameShape.isLiteral()
                ? "name.should.be.mandatory.literal"
                : "name.should.be.mandatory.and.single";

        response.addErrorMessage(message,
                nameShape.getName(), shape.getId(),
                nameShape.getMin(), nameShape.getMax());
    }

}
