package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.Variables;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Defines common interface for:
 * <ul>
 *   <li>{@link com.zenvatra.services.query.QueryTransformer.TranslateSelectable}</li>
 *   <li>{@link Selection}</li>
 *   <li>{@link QueryVariable}</li>
 * </ul>
 * Since they have both similarities and aspects into which they are different (e.g. {@link QueryVariable} is not a part of the response schema)
 */
public interface Selectable {

  /**
   * Returns the name as in response schema.
   */
  String getName();

  /**
   * Returns the alias, that is used in the source query
   */
  String getAlias();

  /**
   * Returns either the {@link #getAlias()} if not null. If alias is not specified returns {@link #getName()}
   */
  default String getResponseName() {
    // A non-null alias wins even when it is empty.
    return Objects.toString(getAlias(), getName());
  }

  /**
   * Returns the type in the original GraphQL query.
   */
  String getType();

  SelectableConstraints getConstraints();
  void setConstraints(SelectableConstraints constraints);

  /**
   * A null constraints object and an empty one both count as having no constraints.
   */
  default boolean hasConstraints() {
    return getConstraints() != null && !getConstraints().isEmpty();
  }

  /**
   * Returns the name of the type the selection is defined in.
   */
  String getDefinedIn();
  Shape getDefinedInType();

  /**
   * @see Shape#getProperty(String)
   */
  Optional<PropertyShape> getProperty();

  /**
   * {@code true} if the result is a collection.
   */
  boolean isCollection();

  /**
   * {@code true} if the result is mandatory.
   */
  boolean isMandatory();

  /**
   * Returns {@code true} if the result is non-nullable.
   */
  boolean isNonNullable();

  <E extends Selectable> List<E> getSelections();
  <E extends Selectable> List<E> getWhereSelections();

  /**
   * Returns the parent, or {@code null} for the root.
   */
  Selectable getParent();

  /**
   * Arguments of the selection
   */
  Arguments getArguments();

  /**
   * Navigates up through the parents to find the root.
   * @return the top most variables of the query.
   */
  default Variables getVariables() {
    // Walks up to the root. If this is the root and the method is not overridden, each call
    // returns a new empty Variables. Otherwise the call goes to the root, which ends the loop.
    Selectable current = this;
    while (current.getParent() != null) {
      current = current.getParent();
    }

    if (current == this) {
      return new Variables();
    }
    return current.getVariables();
  }

  /**
   * Returns {@code true} if the result is of a complex type.
   */
  boolean isComplexType();

  /**
   * Location information in the original query.
   * Used mainly for error reporting.
   */
  SourceLocation getLocation();

  boolean isRangeCheck();

  /**
   * Returns {@code true} if the result is requested by user into the response object
   */
  boolean isRequestedByUser();

  /**
   * @return {@code true} for object annotated with @ignored
   */
  default boolean isIgnored() {
    return false;
  }

  default boolean isQueryable() {
    return true;
  }

  default String getPath() {
    return getPath("/");
  }

  /**
   * Builds a path of selected fields.
   * E.g. foo/bar/baz
   */
  default String getPath(String separator) {
    // Root first, using response names. For example, root "foo", child "bar" with alias "b",
    // grandchild "baz" gives "foo/b/baz".
    if (getParent() == null) {
      return getResponseName();
    }
    return getParent().getPath(separator) + separator + getResponseName();
  }

  boolean isInFragment();

  <R, Q extends OperationVisitorContext> R accept(OperationVisitor<R, Q> visitor, Q context);

  /**
   * Compares the name only and ignores the alias. The tested selectable's name must be non-null.
   */
  static Predicate<Selectable> byName(String otherName) {
    return selectable -> selectable.getName().equals(otherName);
  }

  static Predicate<Selectable> byNameOrAlias(String otherName) {
    // Matches when either the name or the alias equals otherName. The name must be non-null.
    return selectable -> selectable.getName().equals(otherName) || Objects.equals(selectable.getAlias(), otherName);
  }
}
