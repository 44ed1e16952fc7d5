/*
 * Represents a mutation whose changes come from its arguments and that can turn itself into a
 * Query reading back the objects it touched. toQuery copies the alias, name, location and return
 * settings, and collects the root change ids into the query arguments. It keeps only the
 * sub-selections of the selection named after the response type.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.BaseOperation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Query;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class Mutation extends BaseOperation {
  public static final String AFFECTED_OBJECTS = "affected_objects";
  public static final String AFFECTED_COUNT = "affected_count";
  private String responseType;
  private Shape responseTypeInstance;

  /**
   * Throws IllegalStateException when the arguments carry no changes.
   */
  public List<Change> getChanges() {
    return arguments
        .getChanges()
        .orElseThrow(() -> new IllegalStateException("Undefined mutation changes"));
  }

  @Override
  public void setSelections(List<Selection> selections) {
    // Each selection is pointed back at this mutation as its parent.
    this.selections = selections;
    if (selections != null) {
      selections.forEach(selection -> selection.setParent(this));
    }
  }

  public Optional<Selection> getAffectedCountSelection() {
    return selections.stream()
        .filter(selection -> AFFECTED_COUNT.equals(selection.getName()))
        .findFirst();
  }

  public void setResponseType(String responseType) {
    this.responseType = responseType;
  }

  public String getResponseType() {
    return responseType;
  }

  public void setResponseTypeInstance(Shape responseTypeInstance) {
    this.responseTypeInstance = responseTypeInstance;
  }

  public Shape getResponseTypeInstance() {
    return responseTypeInstance;
  }

  public Query toQuery() {
    // setup base properties:
    Query newQuery = new Query();
    newQuery.setAlias(getAlias());
    newQuery.setName(getName());

    // setup IDs and selection arguments:
    Arguments args = new Arguments();

    // Updates skip ids and where. For other operations there is one id per root change; the set
    // merges duplicates, and changes with no resolvable id are dropped.
    if (getOperationType() != OperationType.UPDATE) {
      args.setId(getChanges().stream()
          .filter(Change::isRootChange)
          .map(resolveId())
          .filter(Objects::nonNull)
          .collect(Collectors.toSet()));
      args.setWhere(getArguments().getWhere().orElse(null));
    }

    if (getOperationType() == OperationType.DELETE) {
      // Only deletes carry the mutation's constraints onto the query.
      newQuery.setConstraints(getConstraints());
    }

    addResponseTypeArguments(args);

    // make the new query
    newQuery.setArguments(args);
    // Looks the response type up by name in the container of the mutation's return type.
    newQuery.setReturnTypeInstance(getReturnTypeInstance().getContainedIn().get(responseType));
    newQuery.setReturnType(responseType);
    newQuery.setReturnTypeAsList(isReturnTypeAsList());
    newQuery.setLocation(getLocation());
    newQuery.setRangeCheck(isRangeCheck());


    // copy the selected fields from the mutation
    newQuery.setSelections(getSelections().stream()
        .filter(selection -> selection.getName().equalsIgnoreCase(responseType))
        .flatMap(selection -> selection.getSelections().stream())
        .map(Selection::deepCopy)
        .collect(Collectors.toList()));

    // Where selections are deep-copied into the query's own list.
    getWhereSelections().stream()
        .map(Selection::deepCopy)
        .forEach(newQuery.getWhereSelections()::add);

    return newQuery;
  }

  private Function<Change, String> resolveId() {
    // Prefers the id set by the change's id property, then its resolved entity id, else null.
    return change -> change.getNewEntityId().orElseGet(() -> change.getEntityId().orElse(null));
  }

  private void addResponseTypeArguments(Arguments args) {
    // Only the first selection whose name matches the response type, ignoring case, supplies
    // arguments, and all of them are copied into args.
    getSelections().stream()
        .filter(selection -> selection.getName().equalsIgnoreCase(responseType))
        .map(Selection::getArguments)
        .findFirst()
        .ifPresent(args::putAll);
  }
}
