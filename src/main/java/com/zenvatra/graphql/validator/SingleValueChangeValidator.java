package com.zenvatra.graphql.validator;

import com.zenvatra.graphql.PropertyChangeUtil;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.MutationValidator;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Shape;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.Query;
import com.zenvatra.soaas.common.CollectionsUtil;

import graphql.ErrorType;
import graphql.language.SourceLocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This validator ensures that further to the mutation, a single value has been specified.
 *
 */
public class SingleValueChangeValidator extends MutationValidator {

    /**
     * Deletes and queries are never checked. Nothing is checked when this validator is disabled by
     * its simple class name in the options.
     */
    @Override
    public OperationResponse validate(Operation operation, ValidationContext context) {
        if (operation instanceof DeleteMutation || operation instanceof Query
                || !context.getValidatorOptions().isValidatorEnabled(getClass().getSimpleName())) {
            return OperationResponse.EMPTY;
        }

        final OperationResponse response = new OperationResponse();

        ((Mutation) operation).getChanges().forEach(c -> validateChange(c, response));

        return response;
    }

    private void validateChange(Change change, OperationResponse response) {
        final Shape shape = change.getShape();
        // Changes are grouped by property name, over the scalar and multi-valued properties of the
        // shape.
        List<Predicate<List<PropertyChange>>> filters = Stream.of(
                PropertyChangeUtil.hasScalarProperty(shape), PropertyChangeUtil.hasMultiValuedProperty(shape))
                .collect(Collectors.toList());
        PropertyChangeUtil.getSanitizedGroupedChanges(change, PropertyChange::getName, filters).forEach(
                changeList -> checkForMultipleUpdates(response, changeList));
    }

    private void checkForMultipleUpdates(OperationResponse response, List<PropertyChange> changeList) {
        Set<Object> valuesToAdd = new LinkedHashSet<>();
        Set<Object> valuesToRemove = new LinkedHashSet<>();
        // Splits all values of one property's changes into added and removed sets. The result
        // tells whether any change carries a condition.
        boolean hasConditions = PropertyChange.sortValuesForChanges(valuesToAdd, valuesToRemove, changeList);

        // no more checks are required as the single value is on cardinality of one between the additions and the removals,
        // irrespective of the condition or not
        if (valuesToAdd.size() == 1 && valuesToRemove.size() == 1) {
            return;
        }

        // If there are different values to add and to remove but with appropriate conditions
        // they could be collapsed in one field, e.g.
        // property ~ 'A' = 'B' (replace "A" with "B")
        // property ~ 'A'
        // hence the comparison by ID only
        CollectionsUtil.cleanDuplicates(valuesToAdd, valuesToRemove);

        // Checked after duplicates are cleaned. More than one remaining added value fails. With
        // one or none, several changes with conditions still fail.
        if (valuesToAdd.size() > 1) {
            response.addErrorMessage(getMultipleIdsMessage(changeList));
        } else if (changeList.size() > 1 && hasConditions) {
            response.addErrorMessage(couldNotCollapseValues(changeList));
        }
    }

    /**
     * Method should be called when there are multiple property changes but it is not possible to collapse them
     * because of conditions.
     * @param propertyChanges the changes of a single property
     * @return the error specification
     */
    private Serializable couldNotCollapseValues(List<PropertyChange> propertyChanges) {
        return createError(propertyChanges, "mutation.update.cannotCollapseMultipleChanges", propertyChanges.size());
    }

    private Serializable getMultipleIdsMessage(List<PropertyChange> propertyChanges) {
        return createError(propertyChanges, "mutation.update.expected.single.value.property", getValuesCount(propertyChanges));
    }

    private Serializable createError(List<PropertyChange> propertyChanges, String messageId, int count) {
        // The name comes from the first change. All changes in the list share it because they are
        // grouped by name.
        PropertyChange propertyChange = propertyChanges.get(0);
        final String message = ErrorMessages.get(messageId, propertyChange.getName(), count);
        // Stored as the specification map, so the response holds a plain serializable structure.
        return (Serializable) new SimpleGraphQlError(message, convertLocations(propertyChanges), ErrorType.ValidationError).toSpecification();
    }

    /**
     * Counts distinct non-null raw values that do not also appear as patches. For example, values
     * A, B and C with patch A give 2.
     */
    private int getValuesCount(List<PropertyChange> propertyChanges) {
        Set<Object> toAdd = propertyChanges.stream().map(PropertyChange::getRawValueAsCollection)
                .flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Object> removed = propertyChanges.stream().map(PropertyChange::getRawPatch).filter(
                Objects::nonNull).collect(Collectors.toSet());
        toAdd.removeAll(removed);
        return toAdd.size();
    }

    private List<SourceLocation> convertLocations(List<PropertyChange> propertyChanges) {
        // Locations from all changes are merged, with repeats dropped and first-seen order kept.
        return propertyChanges.stream().flatMap(
                propertyChange -> propertyChange.getSourceLocations().stream()).map(
                sl -> new SourceLocation(sl.getLine(), sl.getColumn())).distinct().collect(Collectors.toList());
    }
}
