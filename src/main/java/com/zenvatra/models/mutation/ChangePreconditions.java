package com.zenvatra.models.mutation;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;

import java.util.List;

/**
 * What selects the objects a change applies to: a where filter and/or a known id, and for a nested
 * change the parent change and the property linking it to the parent. A nested change without
 * either is a nested create.
 */
public class ChangePreconditions {
  private final Change parentChange;
  private final PropertyShape incomingRelation;
  private final ExpressionValue<?> precondition;
  private final String actualChangeId;
  private final FilteredSelection preconditionSelection;

  public ChangePreconditions(
      Change parentChange,
      PropertyShape incomingRelation,
      ExpressionValue<?> precondition,
      String actualChangeId) {
    this.parentChange = parentChange;
    this.incomingRelation = incomingRelation;
    this.precondition = precondition;
    this.actualChangeId = actualChangeId;
    this.preconditionSelection = new FilteredSelection(precondition);
  }

  /**
   * A copy for another parent change, with a new precondition selection.
   */
  public ChangePreconditions(Change parentChange, ChangePreconditions other) {
    this(parentChange, other.incomingRelation, other.precondition, other.actualChangeId);
  }

  public Change getParentChange() {
    return parentChange;
  }

  public PropertyShape getIncomingRelation() {
    return incomingRelation;
  }

  public ExpressionValue<?> getPrecondition() {
    return precondition;
  }

  public String getActualChangeId() {
    return actualChangeId;
  }

  /**
   * The ids selected by the precondition, read at each call.
   */
  public List<String> getIdSelection() {
    return IdSelector.collectIds(precondition);
  }

  public FilteredSelection getPreconditionSelection() {
    return preconditionSelection;
  }

  public boolean hasPreconditions() {
    return precondition != null || actualChangeId != null;
  }

  public boolean isNestedChange() {
    return parentChange != null;
  }

  public boolean isSubCreate() {
    return precondition == null && actualChangeId == null;
  }
}
