package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.ExpressionVisitor;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;

/**
 * One rewrite of a filter expression tree, applied by {@link FilterExpressionOptimizer}.
 */
public interface FilterExpressionOptimization extends ExpressionVisitor<TraversalControl, OptimizationContext> {

    /**
     * The operations this optimization is not applied to; never null.
     */
    List<OperationType> getExcludedOperations();
}
