package com.zenvatra.validator.mutation;

import com.zenvatra.models.MutationValidator;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * For each change iterates over it's properties and filters them if they are SO type descriptors.
 * The result is collected in a map containing a set of values for each SO type descriptor property.
 * <p>
 * In the end the map is checked if every value fulfills some soml shape</p>
 */
public class SoTypeCreateValidator extends MutationValidator {

    /**
     * One SoTypeValidator per validator instance, shared by every create it checks.
     */
    SoTypeValidator soTypeValidator = new SoTypeValidator();

    /**
     * Updates and deletes are never checked here and always get EMPTY.
     */
    @Override
    public OperationResponse visit(UpdateMutation mutation, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    public OperationResponse visit(DeleteMutation mutation, ValidationContext context) {
        return OperationResponse.EMPTY;
    }

    @Override
    public OperationResponse visit(CreateMutation mutation, ValidationContext context) {
        if (!context.getValidatorOptions().isValidatorEnabled(this.getClass().getSimpleName()))
            return OperationResponse.EMPTY;

        OperationResponse resp = new OperationResponse();
        mutation.getChanges().forEach(validateChange(resp));

        return resp;
    }

    private Consumer<Change> validateChange(OperationResponse resp) {
        return change -> {
            // Only CREATE changes are checked. Each one gets a fresh descriptor map, so values
            // from one change cannot satisfy another.
            if (change.getType() == OperationType.CREATE) {
                soTypeValidator.validateCreateChange(change, new HashMap<>(), resp::add);
            }
        };
    }

}
