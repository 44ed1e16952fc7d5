/*
 * Reports selections whose type is an abstract class with no subtypes. validate and each visit
 * create a fresh response and call validateType on the operation or selection. validateType checks
 * that selectable and then recurses into all its selections, so one error is added for each
 * offending selectable at any depth.
 */
package com.zenvatra.validator.query;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationValidator;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Query;

public class ObjectHierarchyOperationValidator implements OperationValidator {
    @Override
    public OperationResponse validate(Operation operation, ValidationContext validationContext) {
        OperationResponse operationResponse = new OperationResponse();
        validateType(operation, validationContext.getSomlSchema(), operationResponse);
        return operationResponse;
    }

    @Override
    public OperationResponse visit(DeleteMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    @Override
    public OperationResponse visit(Query query, ValidationContext validationContext) {
        return validate(query, validationContext);
    }

    @Override
    public OperationResponse visit(CreateMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    @Override
    public OperationResponse visit(Selection selection, ValidationContext validationContext) {
        OperationResponse operationResponse = new OperationResponse();
        validateType(selection, validationContext.getSomlSchema(), operationResponse);
        return operationResponse;
    }

    @Override
    public OperationResponse visit(UpdateMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    private void validateType(Selectable selectable, SomlSchema somlSchema, OperationResponse operationResponse) {
        // The type name is mapped to a short IRI to look up its shape; a type missing from the
        // schema gives null and is not reported, though its selections are still walked.
        String typeIri = somlSchema.getPrefixes().nameToShortIri(selectable.getType());
        Shape type = somlSchema.getObjects().get(typeIri);
        // Only an abstract type with an empty subtype list fails; concrete types and abstract
        // types with subtypes pass, and the message carries the type name and the selectable's
        // path.
        if (type != null && type.isAbstract() && type.getSubTypes().isEmpty()) {
            operationResponse.add(QueryValidationMessage.error(
                    selectable.getLocation(),
                    "not.allowed.to.query.abstract.class.without.sub.types",
                    selectable.getType(),
                    selectable.getPath()
            ));
        }

        for (Selectable selection : selectable.getSelections()) {
            validateType(selection, somlSchema, operationResponse);
        }
    }
}
