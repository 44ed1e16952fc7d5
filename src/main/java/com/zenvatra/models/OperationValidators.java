/*
 * Runs every OperationValidator found through ServiceLoader against an operation and merges their
 * responses into one.
 */
package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

public class OperationValidators {

    private List<OperationValidator> validators;

    /**
     * Starts from a new empty response and folds each validator's result in with addAll; when no
     * validators are found, that fresh response is returned.
     */
    public OperationResponse validate(Operation operation, ValidationContext validationContext) {
        return getValidators().stream()
                .map(operationValidator -> operationValidator.validate(operation, validationContext))
                .reduce(new OperationResponse(), OperationResponse::addAll);
    }

    private List<OperationValidator> getValidators() {
        // The service lookup happens once, on first use; later calls reuse the unmodifiable cached
        // list.
        if (this.validators == null) {
            List<OperationValidator> operationValidators = new ArrayList<>();
            ServiceLoader<OperationValidator> serviceLoader = ServiceLoader.load(OperationValidator.class);
            for (OperationValidator extension : serviceLoader) {
                operationValidators.add(extension);
            }
            this.validators = Collections.unmodifiableList(operationValidators);
        }
        return this.validators;
    }
}
