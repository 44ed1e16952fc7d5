/*
 * Supplies the fallback behaviour of every filter optimization: any node type a subclass does not
 * override is left unchanged and traversal goes on below it. The excluded operations are set at
 * construction or later through the setter and reported by getExcludedOperations.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.AbstractExpressionVisitor;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;

import java.util.Collections;
import java.util.List;

/**
 * Base of the optimizations: every node it does not handle is left as it is and its children are
 * visited (CONTINUE). Applies to every operation unless excluded operations are set.
 */
public abstract class AbstractFilterOptimization extends AbstractExpressionVisitor<TraversalControl, OptimizationContext>
        implements FilterExpressionOptimization {

    /**
     * Not final, so a subclass can change the exclusions after its super constructor has run.
     */
    private List<OperationType> excludedOperations;

    protected AbstractFilterOptimization() {
        // The default is an immutable empty list, so callers must not add to the returned list;
        // call setExcludedOperations instead.
        this(Collections.emptyList());
    }

    protected AbstractFilterOptimization(List<OperationType> excludedOperations) {
        this.excludedOperations = excludedOperations;
    }

    @Override
    public List<OperationType> getExcludedOperations() {
        return excludedOperations;
    }

    /**
     * The interface promises a non-null list, so callers must not pass null here.
     */
    protected void setExcludedOperations(List<OperationType> excludedOperations) {
        this.excludedOperations = excludedOperations;
    }

    @Override
    public TraversalControl visit(Value target, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    protected TraversalControl visitExpression(Expression target, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    protected TraversalControl visitExpressionTerm(ExpressionTerm target, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }
}
