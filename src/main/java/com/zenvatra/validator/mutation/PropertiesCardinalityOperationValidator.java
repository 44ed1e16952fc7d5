/*
 * Rejects mutations that give a bounded multi-valued property more distinct values than its
 * maximum within one operation. validate skips deletes and disabled validators. For each change it
 * groups the property changes that carry a value by their resolved PropertyShape and merges all
 * their values into one set per property. It then compares the size of each set against the
 * property's max value.
 */
package com.zenvatra.validator.mutation;

import com.zenvatra.models.MutationValidator;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.PropertyChange;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * This validator checks that all property value limits counts are not exceeded for a single operation
 */
public class PropertiesCardinalityOperationValidator extends MutationValidator {

    @Override
    public OperationResponse validate(Operation operation, ValidationContext context) {
        if (operation instanceof DeleteMutation ||
                !context.getValidatorOptions().isValidatorEnabled(this.getClass().getSimpleName()))
            return OperationResponse.EMPTY;

        OperationResponse response = new OperationResponse();
        // An operation whose arguments hold no changes yields an empty response.
        operation.getArguments().getChanges().ifPresent(
                changes -> changes.forEach(change -> validateChange(change, response))
        );
        return response;
    }

    private void validateChange(Change change, OperationResponse response) {
        Shape shape = change.getShape();
        change.getChanges().stream()
                .filter(PropertyChange::hasValue)
                .collect(Collectors.groupingBy(getPropertyShape(shape), collectValues()))
                .forEach((property, values) -> validateProperty(property, values, response));
    }

    private Function<PropertyChange, PropertyShape> getPropertyShape(Shape shape) {
        Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
        // Change names are shortened to IRIs with the schema prefixes before lookup; a name the
        // shape does not know aborts validation with IllegalArgumentException instead of adding a
        // message.
        return prop -> shape.getProperty(prefixes.nameToShortIri(prop.getName()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown property " + prop.getName()));
    }

    private Collector<PropertyChange, ?, Set<Object>> collectValues() {
        // Values go into a HashSet, so repeats across several changes of one property count once:
        // adding [a, b] and then b gives a size of 2.
        return Collector.of(HashSet::new, (list, property) -> list.addAll(getValues(property)),
                (left, right) -> {
                    left.addAll(right);
                    return left;
                });
    }

    private Collection<?> getValues(PropertyChange property) {
        Object value = property.getValue();
        // A collection value contributes each of its elements; any other value, null included,
        // counts as one element.
        if (value instanceof Collection)
            return (Collection<?>) value;
        return Collections.singletonList(value);
    }

    private void validateProperty(PropertyShape property, Set<Object> values, OperationResponse response) {
        int valuesSize = values.size();

        // Single-valued and unbounded properties are never checked; with a max value of 3, four
        // distinct values raise the error and three do not.
        if (property.isMultivalued() && !property.isUnbounded() && property.getMaxValue() < valuesSize)
            response.addErrorMessage("mutation.property.values.limit.exceeded", getPropertyPath(property),
                    property.getMax());
    }

    private String getPropertyPath(PropertyShape property) {
        return String.join(".", property.getContainedIn().getContainedIn().getId(), property.getName());
    }
}
