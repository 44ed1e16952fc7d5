package com.zenvatra.validator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * The validator ensures that the name property of the shape has scalar type.
 */
public class ObjectNameTypeValidator implements SchemaValidator {

    /**
     * This method checks whether the value of the name property of each Soml object is of scalar data type.
     * @param somlSchema Soml Schema object
     * @return Operation response object that contains the error messages; if no errors associated
     *               with the checks are found the Operation response returned is empty
     */
    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Shapes objects = somlSchema.getObjects();
        for (Shape shape : objects.values()) {
            // Synthetic and untracked objects are skipped, as are objects whose name is untracked
            // or null.
            if (shape.isSynthetic() || !objects.isTracked(shape.getId())
                    || !shape.isTracked("name") || shape.getName() == null) {
                continue;
            }
            // A name referring to no property is not reported here. Only an existing non-scalar
            // property is reported, with its range.
            PropertyShape nameShape = shape.getProperty(shape.getName()).orElse(null);
            if (nameShape != null && !nameShape.isScalarType()) {
                operationResponse.addErrorMessage("name.should.be.scalar",
                    nameShape.getName(), shape.getId(), nameShape.getRange());
            }

        }

        return operationResponse;
    }

}
