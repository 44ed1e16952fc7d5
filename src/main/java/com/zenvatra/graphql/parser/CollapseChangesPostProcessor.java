package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.PropertyChangeUtil;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Shape;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.CollectionsUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Post processes create and update mutations by collapsing multiple changes of the same property
 * into one change. Scalar and multi-valued properties are left untouched.
 */
@Order(900)
public class CollapseChangesPostProcessor implements OperationPostProcessor {

  @Override
  public void postProcess(Operation operation) {
    // Only create and update mutations that carry a changes argument are collapsed.
    if (operation.getArguments().getChanges().isPresent()
        && (operation instanceof UpdateMutation || operation instanceof CreateMutation)) {
      for (Change change : ((Mutation) operation).getChanges()) {
        Shape shape = change.getShape();
        // Groups changes by property name; groups for scalar, literal or multi-valued properties
        // are removed and left untouched.
        for (List<PropertyChange> changeList :
            PropertyChangeUtil.getSanitizedGroupedChanges(
                // Groups of scalar and multi-valued property changes are excluded from collapsing
                change,
                PropertyChange::getName,
                Stream.of(
                        PropertyChangeUtil.hasScalarProperty(shape),
                        PropertyChangeUtil.hasMultiValuedProperty(shape))
                    .collect(Collectors.toList()))) {
          collapseChanges(changeList, change);
        }
      }
    }
  }

  private void collapseChanges(List<PropertyChange> changeList, Change change) {
    // Assign each value to be added or removed from the property. It may be combined with
    // conditions
    Set<Object> valuesToAdd = new LinkedHashSet<>();
    Set<Object> valuesToRemove = new LinkedHashSet<>();
    boolean hasConditions = PropertyChange.sortValuesForChanges(
        valuesToAdd, valuesToRemove, changeList);

    // One addition with one removal is a replace and stays as separate changes.
    if (valuesToAdd.size() == 1 && valuesToRemove.size() == 1) {
      // Special case: leave replace change.
      return;
    }

    // Sync additions and removals in order to obtain maximum merging potential
    CollectionsUtil.cleanDuplicates(valuesToAdd, valuesToRemove);

    // Merge only when there is at most one addition, several changes and no conditions
    if (valuesToAdd.size() > 1 || changeList.size() <= 1 || hasConditions) {
      return;
    }

    // Exclude properties from the result
    change.transformChanges(
        propertyChange -> {
          // Drops every change of this group; contains compares by equals.
          if (changeList.contains(propertyChange)) {
            return null;
          }
          return propertyChange;
        });

    // Reintroduce the property as a single change
    String name = changeList.get(0).getName();
    // Null when nothing remains to add. The patch is the first remaining removal, or null if there
    // is none.
    Object value = valuesToAdd.stream().findFirst().orElse(null);
    Object patch = valuesToRemove.stream().findFirst().orElse(null);
    // Keeps the locations of all merged changes on the single replacement.
    List<SourceLocation> sourceLocations =
        changeList.stream()
            .map(PropertyChange::getSourceLocations)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

    change.updatePropertyValue(
        name, value, patch, sourceLocations);
  }
}
