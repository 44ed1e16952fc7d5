package com.zenvatra.graphql;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PropertyChangeUtil {

  private PropertyChangeUtil() {
    throw new IllegalStateException(getClass().getSimpleName() + " is an utility class!");
  }

  /**
   * Tests only the first change of a group, so every change in the group is assumed to share one
   * name, and an empty list throws. Returns false when the shape has no property of that name.
   */
  public static Predicate<List<PropertyChange>> hasScalarProperty(Shape shape) {
    return propertyChanges -> {
      PropertyChange change = propertyChanges.get(0);
      // Prefixes come from the schema two levels above the shape.
      Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
      return shape
          .getProperty(prefixes.nameToShortIri(change.getName()))
          .filter(
              propertyShape ->
                  propertyShape.isScalarType() || propertyShape.isLiteral())
          .isPresent();
    };
  }

  /**
   * Same first-change rule as hasScalarProperty; true only for a declared multi-valued property.
   */
  public static Predicate<List<PropertyChange>> hasMultiValuedProperty(Shape shape) {
    return propertyChanges -> {
      PropertyChange change = propertyChanges.get(0);
      Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
      return shape
          .getProperty(prefixes.nameToShortIri(change.getName()))
          .filter(PropertyShape::isMultivalued)
          .isPresent();
    };
  }

  /**
   * Groups changes by key and drops every group that any sanitizer matches. groupingBy never
   * yields an empty group, so sanitizers may read element 0.
   */
  public static Collection<List<PropertyChange>> getSanitizedGroupedChanges(Change change,
      Function<? super PropertyChange, ? extends String> grouping,
      List<Predicate<List<PropertyChange>>> sanitizers) {
    Map<String, List<PropertyChange>> groupedChanges = change.getChanges().stream()
        .collect(Collectors.groupingBy(grouping));
    for (Predicate<List<PropertyChange>> sanitizer : sanitizers) {
      // removeIf on the values view deletes the matching entries from the map itself.
      groupedChanges.values().removeIf(sanitizer);
    }
    return groupedChanges.values();
  }
}
