package com.zenvatra.validator;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.soaas.common.validation.ValidationPatterns;

public class SomlIdValidator implements SchemaValidator {

    /**
     * Validate format of SOML Schema @id
     * @param schema - SOML Schema to validate
     * @return an OperationResponse with errors if any
     */
    @Override
    public OperationResponse validate(SomlSchema schema) {
        OperationResponse operationResponse = new OperationResponse();

        // A missing id is not an error. A present id must match ID_PATTERN as a whole, because
        // matches() is used.
        if (schema.getId() == null) {
            return operationResponse;
        }

        if (!ValidationPatterns.ID_PATTERN.matcher(schema.getId()).matches()) {
            operationResponse.addErrorMessage("invalid.id", schema.getId());
        }

        return operationResponse;
    }
}
