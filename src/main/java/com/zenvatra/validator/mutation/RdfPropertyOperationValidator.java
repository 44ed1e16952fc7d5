package com.zenvatra.validator.mutation;

import com.zenvatra.models.MutationValidator;
import com.zenvatra.models.Operation;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This validator checks that an update does not mix a replace with other changes
 * of the same multi-valued scalar property
 */
public class RdfPropertyOperationValidator extends MutationValidator {

    @Override
    public OperationResponse validate(Operation operation, ValidationContext context) {
        // Only updates are checked. Other operations, or a disabled validator, get the shared
        // EMPTY response.
        if (!(operation instanceof UpdateMutation) ||
                !context.getValidatorOptions().isValidatorEnabled(this.getClass().getSimpleName()))
            return OperationResponse.EMPTY;

        UpdateMutation mutation = (UpdateMutation) operation;
        OperationResponse response = new OperationResponse();

        for (Change change : mutation.getChanges()) {
            // Grouped into Sets, so changes that are equal by equals count only once.
            Map<String, Set<PropertyChange>> changesByName = change.getChanges().stream()
                    .collect(Collectors.groupingBy(
                            PropertyChange::getName, Collectors.toSet()));

            // single-valued and object properties are not checked
            changesByName.keySet().removeIf(
                    singleValueProperty(change)
                            .or(objectProperty(change))
            );
            // if only one change is present that is not an issue
            changesByName.values().removeIf(
                    isSingleChange()
                            // if none of them has replace, they are not returned
                            .or(doesNotHaveReplace())
            );

            // report all properties where a replace is mixed with other changes
            changesByName.keySet().forEach(reportNotAllowed(mutation, response));
        }
        return response;
    }

    private Predicate<String> objectProperty(Change change) {
        return property -> !change.getPropertyChangeShape(property).isScalarType();
    }

    private Predicate<String> singleValueProperty(Change change) {
        return property -> !change.getPropertyChangeShape(property).isMultivalued();
    }

    private Consumer<String> reportNotAllowed(Mutation mutation, OperationResponse response) {
        return property -> response.add(QueryValidationMessage.error(
                mutation.getLocation(),
                "not.allowed.to.mix.update.and.replace",
                mutation.getName(),
                property));
    }

    private Predicate<Set<PropertyChange>> isSingleChange() {
        return propertyChanges -> propertyChanges.size() == 1;
    }

    private Predicate<Set<PropertyChange>> doesNotHaveReplace() {
        return propertyChanges -> propertyChanges.stream().noneMatch(PropertyChange::isReplace);
    }
}
