/*
 * Represents one field of a parsed query as a mutable node in a tree: name, optional alias, type,
 * nullability and collection flags, arguments, child selections and separate where-selections.
 * setSelections links each child back through setParent, so getPath and getVariables from
 * Selectable can walk up to the root. getProperty and isInFragment resolve the field against the
 * shape it is defined in, reaching the SomlSchema through two getContainedIn steps. deepCopy
 * rebuilds the subtree. equals and hashCode compare fields and the child list but not parent,
 * location, defined-in shape, where-selections, constraints or the queryable flag.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class Selection implements Selectable {
  private String name;
  private String alias;
  private String type;

  private boolean mandatory;
  private boolean nonNullable;
  private boolean collection;
  private List<Selection> selections;
  private List<Selection> whereSelections;

  private String definedIn;
  /**
   * Starts as an empty Arguments so deepCopy can putAll into it; setArguments may replace it with
   * null, which toString checks for.
   */
  private Arguments arguments = new Arguments();
  private Selectable parent;
  private SourceLocation location;
  private Shape definedInType;
  private boolean rangeCheck;
  /**
   * A new selection counts as requested by the user and queryable; only setAsNoneQueryable clears
   * the latter.
   */
  private boolean requestedByUser = true;
  private boolean ignored = false;
  private boolean queryable = true;
  private SelectableConstraints constraints;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public boolean isMandatory() {
    return mandatory;
  }

  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  @Override
  public boolean isNonNullable() {
    return nonNullable;
  }

  public void setNonNullable(boolean nonNullable) {
    this.nonNullable = nonNullable;
  }

  @Override
  public boolean isCollection() {
    return collection;
  }

  public void setCollection(boolean collection) {
    this.collection = collection;
  }

  @Override
  public List<Selection> getSelections() {
    return selections;
  }

  /**
   * Created on first read so callers, deepCopy included, can iterate without a null check; a null
   * passed to setWhereSelections is replaced here on the next read.
   */
  @Override
  public List<Selection> getWhereSelections() {
    if (whereSelections == null) {
      whereSelections = new LinkedList<>();
    }
    return whereSelections;
  }

  public void setWhereSelections(List<Selection> selections) {
    whereSelections = selections;
  }

  /**
   * Each child is re-parented to this node, so a list shared with another Selection points at
   * whichever node set it last. A null list is stored as is, and isComplexType then treats the
   * node as a leaf.
   */
  public void setSelections(List<Selection> selections) {
    this.selections = selections;
    if (selections != null) {
      selections.forEach(s -> s.setParent(this));
    }
  }

  @Override
  public <R, Q extends OperationVisitorContext> R accept(OperationVisitor<R, Q> visitor, Q context) {
    return visitor.visit(this, context);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    if (!queryable)
      builder.append("-");

    if (alias != null) {
      builder.append(alias).append(": ");
    }
    builder.append(name);
    if (arguments != null && !arguments.isEmpty()) {
      builder.append(
          arguments.entrySet().stream()
              .map(e -> e.getKey() + ": " + e.getValue())
              .collect(Collectors.joining(", ", "(", ")"))
      );
    }
    builder.append(" : ");
    if (isCollection()) {
      builder.append("[");
    }
    builder.append(type);
    // The "!" after the type comes from isNonNullable, while the one after "]" comes from
    // isMandatory and is written only for collections.
    if (isNonNullable()) {
      builder.append("!");
    }
    if (isCollection()) {
      builder.append("]");
      if (isMandatory()) {
        builder.append("!");
      }
    }

    builder.append(" @from(").append(definedIn).append(") ");
    if (getSelections() != null && !getSelections().isEmpty()) {
      builder.append(" {\n");
      getSelections().forEach(s -> builder.append("\t\t").append(s).append("\n"));
      builder.append("\t}");
    }
    return builder.toString();
  }

  public void setDefinedIn(String parentType) {
    this.definedIn = parentType;
  }

  @Override
  public String getDefinedIn() {
    return definedIn;
  }

  @Override
  public Shape getDefinedInType() {
    return definedInType;
  }

  @Override
  public Optional<PropertyShape> getProperty() {
    Shape shape = getDefinedInType();
    if (shape == null) {
      return Optional.empty();
    }

    // The field named "name" maps to the property named after the shape's own name rather than to
    // a prefixed IRI; a shape without a name yields empty.
    if ("name".equals(getName())) {
      if (shape.getName() != null) {
        return shape.getProperty(shape.getName());
      }
      return Optional.empty();
    }

    // Other field names are turned into short IRIs with the schema's prefixes before lookup, so
    // the property key is the schema form of the name, not the query field name.
    Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
    return shape.getProperty(prefixes.nameToShortIri(getName()));
  }

  public void setDefinedInType(Shape definedInType) {
    this.definedInType = definedInType;
  }

  @Override
  public boolean isComplexType() {
    return getSelections() != null && !getSelections().isEmpty();
  }

  @Override
  public Arguments getArguments() {
    return arguments;
  }

  public void setArguments(Arguments arguments) {
    this.arguments = arguments;
  }

  @Override
  public Selectable getParent() {
    return parent;
  }

  public void setParent(Selectable parent) {
    this.parent = parent;
  }

  @Override
  public SourceLocation getLocation() {
    return location;
  }

  public void setLocation(SourceLocation location) {
    this.location = location;
  }

  @Override
  public boolean isRangeCheck() {
    return rangeCheck;
  }

  @Override
  public boolean isRequestedByUser() {
    return requestedByUser;
  }

  public void setRequestedByUser(boolean requestedByUser) {
    this.requestedByUser = requestedByUser;
  }

  public void setRangeCheck(boolean rangeCheck) {
    this.rangeCheck = rangeCheck;
  }

  @Override
  public boolean isIgnored() {
    return ignored;
  }

  public void setIgnored(boolean ignored) {
    this.ignored = ignored;
  }

  @Override
  public boolean isQueryable() {
    return queryable;
  }

  public void setAsNoneQueryable() {
    queryable = false;
  }

  @Override
  public SelectableConstraints getConstraints() {
    return constraints;
  }

  @Override
  public void setConstraints(SelectableConstraints constraints) {
    this.constraints = constraints;
  }

  @Override
  public boolean isInFragment() {
    // True only when the parent's type, as a short IRI, is neither the shape this field is defined
    // in nor a subclass of it; fields without a defined-in shape or without a parent return false.
    if (getDefinedInType() == null)
      return false;

    SomlSchema schema = getDefinedInType().getContainedIn().getContainedIn();
    Prefixes prefixes = schema.getPrefixes();
    if (getParent() == null)
      return false;

    String definedInTypeId = getDefinedInType().getId();
    String parentIri = prefixes.nameToShortIri(getParent().getType());
    // A parent whose type resolves to Literal never counts as a fragment.
    if ("Literal".equals(parentIri))
      return false;

    return !parentIri.equals(definedInTypeId) && !isSubClassOf(parentIri, definedInTypeId, schema);
  }

  /**
   * A child IRI missing from the schema's objects counts as not a subclass.
   */
  private boolean isSubClassOf(String child, String parent, SomlSchema schema) {
    Shape shape = schema.getObjects().get(child);
    return shape != null && shape.isSubClassOf(parent);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Selection)) return false;
    Selection selection = ((Selection) obj);
    return isMandatory() == selection.isMandatory()
        && isNonNullable() == selection.isNonNullable()
        && isCollection() == selection.isCollection()
        && isRangeCheck() == selection.isRangeCheck()
        && isRequestedByUser() == selection.isRequestedByUser()
        && Objects.equals(getName(), selection.getName())
        && Objects.equals(getAlias(), selection.getAlias())
        && Objects.equals(getType(), selection.getType())
        && Objects.equals(getDefinedIn(), selection.getDefinedIn())
        && Objects.equals(getArguments(), selection.getArguments())
        && Objects.equals(getSelections(), selection.getSelections())
        && Objects.equals(isIgnored(), selection.isIgnored());
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        getName(),
        getAlias(),
        getType(),
        isMandatory(),
        isNonNullable(),
        isCollection(),
        getSelections(),
        getDefinedIn(),
        getArguments(),
        isRangeCheck(),
        isRequestedByUser(),
        isIgnored()
    );
  }

  /**
   * Scalar fields and arguments are copied into a new node, but parent, location and defined-in
   * shape are the same references; child and where lists are copied recursively.
   */
  public Selection deepCopy() {
    Selection copy = new Selection();
    copy.getArguments().putAll(this.getArguments());
    copy.setType(this.getType());
    copy.setCollection(this.isCollection());
    copy.setMandatory(this.isMandatory());
    copy.setNonNullable(this.isNonNullable());
    // The copy points at the original's parent, but that parent's child list is not changed, so
    // the copy is reachable only through whoever holds it.
    copy.setParent(this.getParent());
    copy.setDefinedIn(this.getDefinedIn());
    copy.setDefinedInType(this.getDefinedInType());
    copy.setName(this.getName());
    copy.setAlias(this.getAlias());
    copy.setLocation(this.getLocation());
    copy.setRangeCheck(this.isRangeCheck());
    copy.setRequestedByUser(this.isRequestedByUser());
    copy.queryable = this.queryable;

    // Selections that were never set stay null. The copied children are re-parented to the copy
    // by setSelections.
    if (this.getSelections() != null) {
      List<Selection> selectionsCopy = this.getSelections()
          .stream()
          .map(Selection::deepCopy)
          .collect(Collectors.toList());
      copy.setSelections(selectionsCopy);
    }

    // Reading through getWhereSelections also creates an empty list on the original if it had
    // none; the copied where-selections keep the parent of each original, since setParent is not
    // called on them.
    copy.whereSelections = this.getWhereSelections()
        .stream()
        .map(Selection::deepCopy)
        .collect(Collectors.toList());

    copy.setIgnored(this.isIgnored());
    // Constraints stay null on the copy when the original has none.
    if (this.getConstraints()!= null) {
      copy.setConstraints(this.getConstraints().deepCopy());
    }
    return copy;
  }
}
