package com.zenvatra.validator;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Extensions;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * Runs every registered {@link SchemaValidator} in load order and merges their responses. The
 * services file lists {@link SchemaHierarchyValidator} first: after a fatal error (an inheritance
 * loop) the remaining validators are not run, as they would loop or throw on such a hierarchy.
 */
public class SomlSchemaValidator {

    private final Extensions extensions = new Extensions();

    public OperationResponse validateSchema(SomlSchema schema) {
        OperationResponse response = new OperationResponse();
        for (SchemaValidator validator : extensions.getSchemaValidators()) {
            try {
                response.addAll(validator.validate(schema));
            } catch (InvalidSchemaException ise) {
                response.addError(ise.getMessage());
            }
            if (response.hasFatalErrors()) {
                break;
            }
        }
        return response;
    }
}
