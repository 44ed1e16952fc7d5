/*
 * Builds up one create, update or delete mutation for a single entity: its property changes,
 * object filters, preconditions, constraints and nested changes. The property methods resolve each
 * name against the shape through the schema prefixes. They pick the property's scalar type, or the
 * schema's iri type for non-scalar properties, and pass a converter built from it to a
 * PropertyChange factory. Preconditions link changes into a tree, because setting them registers
 * the change as nested in its parent. The entity id is resolved from the id, from a new id
 * property, or from the preconditions.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.Constraint;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.PassThroughInputValueConverter;
import com.zenvatra.models.query.SourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Represents a set of attribute changes to be applied to an entity at once. Each change also may
 * have nested changes - linked through a field of the current entity pointing to the nested entity.
 */
public class Change {
  private String id;
  /**
   * Random per instance, so copies and separately built changes each get their own. It is also the
   * default collection key.
   */
  private final String transactionId = UUID.randomUUID().toString();
  private final OperationType type;
  private final Shape shape;
  private List<PropertyChange> changes = new LinkedList<>();
  private ChangePreconditions preconditions;
  /**
   * Filters per object name, kept in insertion order; each name can hold several filters.
   */
  private Map<String, List<FilteredSelection>> filteredObjects = new LinkedHashMap<>();
  private SourceLocation sourceLocation;
  private InputValueConverter inputValueConverter;
  private final SomlSchema schema;
  private final Prefixes prefixes;
  private List<Change> nestedChanges = new LinkedList<>();
  private Set<Constraint> constraints;
  /**
   * Optional collection key; when it is null, getCollectChangesIn falls back to transactionId.
   */
  private String collectChangesIn;

  public Change(
      String id, OperationType type, Shape shape, SourceLocation sourceLocation) {
    this(id, type, shape, sourceLocation, new PassThroughInputValueConverter());
  }

  public Change(
      String id,
      OperationType type,
      Shape shape,
      SourceLocation sourceLocation,
      InputValueConverter propertyValueConverter) {
    this.id = id;
    this.type = type;
    this.shape = shape;
    this.sourceLocation = sourceLocation;
    this.inputValueConverter = propertyValueConverter;
    // delete changes are created without a shape
    this.schema = shape != null ? shape.getContainedIn().getContainedIn() : null;
    this.prefixes = schema != null ? schema.getPrefixes() : null;
  }

  /**
   * The copy has a new transaction id, no property changes and no collectChangesIn. Its
   * nested-change list and filter map are new containers holding the same elements, and the
   * constraint set is shared.
   */
  public Change copyShallow() {
    Change copy = new Change(id, type, shape, sourceLocation, inputValueConverter);
    if (preconditions != null) {
      // Set directly instead of through setPreconditions, so the copy is not added to the parent's
      // nested changes; the precondition selection is copied over after construction.
      copy.preconditions =
          new ChangePreconditions(preconditions.getParentChange(), preconditions);
      copy.preconditions
          .getPreconditionSelection()
          .setSelection(preconditions.getPreconditionSelection().getSelection());
    }
    copy.nestedChanges.addAll(nestedChanges);
    copy.constraints = constraints;
    copy.filteredObjects.putAll(filteredObjects);
    return copy;
  }

  public static Change forCreate(String id, Shape shape) {
    return new Change(id, OperationType.CREATE, shape, null);
  }

  public static Change forUpdate(String id, Shape shape) {
    return new Change(id, OperationType.UPDATE, shape, null);
  }

  public static Change forDelete(String id) {
    return new Change(id, OperationType.DELETE, null, null);
  }

  public Change addPropertyFromMap(String name, Map<String, Object> propertyMap) {
    return addPropertyFromMap(name, propertyMap, Collections.emptyList());
  }

  public Change addPropertyFromMap(
      String name, Map<String, Object> propertyMap, List<SourceLocation> sourceLocations) {
    return addToChanges(
        PropertyChange.fromMap(name, propertyMap, converter(name), sourceLocations));
  }

  @Deprecated
  public Change addPropertyValue(String name, Object valueToAdd) {
    return addPropertyValue(name, valueToAdd, Collections.emptyList());
  }

  public Change addPropertyValue(
      String name, Object valueToAdd, List<SourceLocation> sourceLocations) {
    return addToChanges(
        PropertyChange.add(name, valueToAdd, converter(name), sourceLocations));
  }

  public Change updatePropertyValue(String name, Object value, Object patch) {
    return updatePropertyValue(name, value, patch, Collections.emptyList());
  }

  public Change updatePropertyValue(
      String name, Object value, Object patch, List<SourceLocation> sourceLocations) {
    return addToChanges(
        PropertyChange.update(name, value, patch, converter(name), sourceLocations));
  }

  public Change replacePropertyValue(String name, Object value) {
    return replacePropertyValue(name, value, Collections.emptyList());
  }

  public Change replacePropertyValue(
      String name, Object value, List<SourceLocation> sourceLocations) {
    return addToChanges(
        PropertyChange.replace(name, value, converter(name), sourceLocations));
  }

  public Change deletePropertyValue(String name, Object patch) {
    return deletePropertyValue(name, patch, Collections.emptyList());
  }

  public Change deletePropertyValue(String name, Object patch, List<SourceLocation> sourceLocations) {
    return addToChanges(
        PropertyChange.delete(name, patch, converter(name), sourceLocations));
  }

  public Change deleteAllPropertyValues(String name) {
    return deleteAllPropertyValues(name, Collections.emptyList());
  }

  public Change deleteAllPropertyValues(String name, List<SourceLocation> sourceLocations) {
    return addToChanges(PropertyChange.delete(name, null, converter(name), sourceLocations));
  }

  /**
   * Merges the value into an existing property change.
   *
   * @param name property name
   * @param value the value to add to the existing property change
   * @param sourceLocation source location of the value
   */
  public Change mergePropertyValue(String name, Object value, SourceLocation sourceLocation) {
    // Only the first change with this name is considered. When there is none, the value is ignored
    // and nothing changes.
    Optional<PropertyChange> oldChange =
        changes.stream().filter(propChange -> propChange.getName().equals(name)).findFirst();
    // Merges when the old change has no value or a different one. For example, an old value 5
    // merged with 7 is replaced by the merged change, which now sits at the end of the list, while
    // merging 5 with 5 leaves it as is.
    if (oldChange.isPresent()
        && (!oldChange.get().hasValue() || !oldChange.get().getRawValue().equals(value))) {
      changes.remove(oldChange.get());
      return addToChanges(
          PropertyChange.mergePropertyValues(oldChange.get(), value, sourceLocation));
    }

    return this;
  }

  private UnaryOperator<Object> converter(String name) {
    ScalarType scalarType = resolveScalarType(name);
    // The scalar type is looked up once, when the converter is built, and is captured by the
    // lambda.
    return value -> inputValueConverter.convertComplexValue(value, scalarType);
  }

  private ScalarType resolveScalarType(String name) {
    // The name is shortened with the schema prefixes first; IllegalArgumentException is thrown for
    // a name the shape does not define.
    PropertyShape property =
        shape
            .getProperty(prefixes.nameToShortIri(name))
            .orElseThrow(() -> new IllegalArgumentException("Unknown property " + name));
    if (property.isScalarType()) {
      return property.getScalarType();
    } else {
      // Values of non-scalar properties are converted with the schema's type named iri.
      return schema.getTypes().get("iri");
    }
  }

  private Change addToChanges(PropertyChange change) {
    changes.add(change);
    return this;
  }

  public Change addObjectFilter(String name, ExpressionValue<?> value) {
    filteredObjects.computeIfAbsent(name, key -> new LinkedList<>()).add(new FilteredSelection(value));
    return this;
  }

  public Map<String, List<FilteredSelection>> getAllFilteredObjects() {
    return filteredObjects;
  }

  public List<FilteredSelection> getFilterForObject(String name) {
    // The default list is new and not stored, so adding to it does not register a filter.
    return filteredObjects.getOrDefault(name, new ArrayList<>());
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Optional<String> getEntityId() {
    // A plain id is the entity id. A reference id is resolved through the preconditions: first the
    // actual change id, then the id selection when it holds exactly one entry. With zero or
    // several entries, the id stays unknown.
    if (ReferenceId.isNotReferenceId(id)) {
      return Optional.of(id);
    }
    if (hasPreconditions()) {
      if (Objects.nonNull(getPreconditions().getActualChangeId())) {
        return Optional.of(getPreconditions().getActualChangeId());
      }
      if (getPreconditions().getIdSelection().size() == 1) {
        return Optional.of(getPreconditions().getIdSelection().get(0));
      }
    }
    return Optional.empty();
  }

  public Optional<String> getNewEntityId() {
    // Reads the first valued property change named id, as text; an update that sets id to 42
    // reports "42".
    return getChanges().stream()
        .filter(propertyChange -> propertyChange.getName().equals("id"))
        .filter(PropertyChange::hasValue)
        .map(PropertyChange::getRawValue)
        .map(Object::toString)
        .findFirst();
  }

  public boolean matchId(String id) {
    // True when either the id set by this change or its resolved entity id equals the given one.
    return getNewEntityId().filter(Predicate.isEqual(id)).isPresent()
        || getEntityId().filter(Predicate.isEqual(id)).isPresent();
  }

  public OperationType getType() {
    return type;
  }

  public List<PropertyChange> getChanges() {
    return changes;
  }

  public boolean isEmpty() {
    return changes.isEmpty();
  }

  public void transformChanges(UnaryOperator<PropertyChange> transformer) {
    Objects.requireNonNull(transformer);
    // A null result removes the element through the iterator; any other result replaces it in
    // place, keeping the order.
    for (ListIterator<PropertyChange> li = changes.listIterator(); li.hasNext(); ) {
      PropertyChange newValue = transformer.apply(li.next());
      if (newValue == null) {
        li.remove();
      } else {
        li.set(newValue);
      }
    }
  }

  public Shape getShape() {
    return shape;
  }

  public SomlSchema getSchema() {
    // Unlike the schema field, this needs a shape and is derived again on each call.
    return shape.getContainedIn().getContainedIn();
  }

  public PropertyShape getPropertyChangeShape(String property) {
    // Throws IllegalArgumentException with no message when the property is unknown.
    return shape
        .getProperty(shape.getContainedIn().getContainedIn().getPrefixes().nameToShortIri(property))
        .orElseThrow(IllegalArgumentException::new);
  }

  public SourceLocation getSourceLocation() {
    return sourceLocation;
  }

  @Override
  public String toString() {
    return new StringBuilder(90)
        .append("Change{")
        .append("id='")
        .append(id)
        .append('\'')
        .append(", type=")
        .append(type)
        .append(", changes=")
        .append(changes)
        .append(", constraints=")
        .append(constraints)
        .append('}')
        .toString();
  }

  public ChangePreconditions getPreconditions() {
    return preconditions;
  }

  public void setPreconditions(ChangePreconditions preconditions) {
    this.preconditions = preconditions;
    // Each call with a parent change appends this change to the parent's nested list again, so
    // setting preconditions twice lists it twice.
    if (preconditions != null && preconditions.getParentChange() != null) {
      preconditions.getParentChange().addNestedChange(this);
    }
  }

  public boolean hasPreconditions() {
    return preconditions != null && preconditions.hasPreconditions();
  }

  public boolean isRootChange() {
    // A change without preconditions counts as a root.
    return preconditions == null || !preconditions.isNestedChange();
  }

  public List<Change> getNestedChanges() {
    return nestedChanges;
  }

  public void addNestedChange(Change change) {
    nestedChanges.add(change);
  }

  public String getTransactionId() {
    return transactionId;
  }

  public boolean hasConstraints() {
    return constraints != null && !constraints.isEmpty();
  }

  public Set<Constraint> getConstraints() {
    return constraints;
  }

  public void setConstraints(Set<Constraint> constraints) {
    this.constraints = constraints;
  }

  public String getCollectChangesIn() {
    return collectChangesIn != null ? collectChangesIn : transactionId;
  }

  public void setCollectChangesIn(String collectChangesIn) {
    this.collectChangesIn = collectChangesIn;
  }
}
