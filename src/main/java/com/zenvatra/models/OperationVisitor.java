/*
 * Visitor over the operation kinds, with one visit overload each for queries, selections and the
 * three mutations; R is the result type and C the per-call context.
 */
package com.zenvatra.models;

import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Query;

public interface OperationVisitor<R, C extends OperationVisitorContext> {
	R visit(Query query, C context);

	R visit(Selection selection, C context);

	R visit(CreateMutation mutation, C context);

	R visit(UpdateMutation mutation, C context);

	R visit(DeleteMutation deleteMutation, C context);
}
