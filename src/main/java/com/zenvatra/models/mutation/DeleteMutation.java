/*
 * Tags a mutation as a delete, both by its operation type and by the visitor overload it
 * dispatches to.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.OperationVisitorContext;

/**
 * A mutation that deletes objects.
 */
public class DeleteMutation extends Mutation {

  @Override
  public OperationType getOperationType() {
    return OperationType.DELETE;
  }

  @Override
  public <R, Q extends OperationVisitorContext> R accept(OperationVisitor<R, Q> visitor, Q context) {
    // The static type of this picks the DeleteMutation overload of visit.
    return visitor.visit(this, context);
  }
}
