/*
 * For each tracked scalar type, requires a GraphQL mapping that appears in GraphQlTypes.ALL_TYPES.
 * When there is no RDF mapping, it requires a union that resolves to at least two types instead. A
 * missing mapping and a mapping outside the known list get separate message keys. Errors for all
 * types collect in one response.
 */
package com.zenvatra.validator;

import com.zenvatra.models.GraphQlTypes;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.soaas.common.CollectionsUtil;

/**
 * Validates that each scalar type has a valid GraphQL mapping and either an RDF mapping
 * or a union of at least two types.
 */
public class ScalarTypesValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        ScalarTypes types = somlSchema.getTypes();
        for (ScalarType scalarType : types.values()) {
            if (!types.isTracked(scalarType.getName())) {
                continue;
            }

            // A missing GraphQL mapping and an unknown one are mutually exclusive errors, so each
            // type gets at most one of them.
            if (scalarType.getGraphql() == null) {
                operationResponse.addErrorMessage("type.should.have.graphql.mapping", scalarType.getName());
            } else if (!GraphQlTypes.ALL_TYPES.contains(scalarType.getGraphql())) {
                operationResponse.addErrorMessage("type.should.have.valid.graphql.mapping", scalarType.getName(), scalarType.getGraphql());
            }
            
            // A type with an RDF mapping is not checked for a union at all.
            if (scalarType.getRdf() == null) {
                if (CollectionsUtil.isNullOrEmpty(scalarType.getUnion())) {
                    operationResponse.addErrorMessage("type.should.have.rdf.mapping", scalarType.getName());
                } else {
                    // The count comes from getUnionTypes, not from the raw union tested above; one
                    // resolved type raises this error.
                    if (scalarType.getUnionTypes().size() < 2) {
                        operationResponse.addErrorMessage("union.type.should.have.atLeastTwoTypes", scalarType.getName());
                    }
                }
            }
        }

        return operationResponse;
    }
}
