/*
 * A visitor that validates operations and returns an OperationResponse. Every visit method
 * defaults to OperationResponse.EMPTY, so an implementation overrides only the operation kinds it
 * checks.
 */
package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Query;

public interface OperationValidator extends OperationVisitor<OperationResponse, ValidationContext> {
    @Override
    default OperationResponse visit(Query query, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    default OperationResponse visit(Selection selection, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    default OperationResponse visit(CreateMutation mutation, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    default OperationResponse visit(UpdateMutation mutation, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    default OperationResponse visit(DeleteMutation deleteMutation, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    /**
     * Lets the operation pick the matching visit overload through accept, so callers need not know
     * the concrete operation type.
     */
    default OperationResponse validate(Operation operation, ValidationContext validationContext) {
        return operation.accept(this, validationContext);
    }
}
