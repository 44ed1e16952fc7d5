/*
 * Checks a whole schema and reports the problems it finds as an OperationResponse.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.SomlSchema;

public interface SchemaValidator {
    OperationResponse validate(SomlSchema schema);
}
