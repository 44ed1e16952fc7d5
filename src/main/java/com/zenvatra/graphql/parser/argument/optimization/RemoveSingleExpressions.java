package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.TraversalControl;

/**
 * Replaces an And, Or or ExpressionCollection that holds a single term by that term:
 * and(a>2) becomes a>2. Operators whose meaning depends on them (Not, Exists, All, ...) stay.
 */
public class RemoveSingleExpressions extends AbstractFilterOptimization {

    @Override
    public TraversalControl visit(And target, OptimizationContext context) {
        return replaceBySingleTerm(target, context);
    }

    @Override
    public TraversalControl visit(Or target, OptimizationContext context) {
        return replaceBySingleTerm(target, context);
    }

    @Override
    public TraversalControl visit(ExpressionCollection target, OptimizationContext context) {
        return replaceBySingleTerm(target, context);
    }

    private TraversalControl replaceBySingleTerm(Expression target, OptimizationContext context) {
        if (target.getTerms().size() == 1) {
            context.replaceCurrentWith(target.getTerms().get(0));
        }
        return TraversalControl.CONTINUE;
    }
}
