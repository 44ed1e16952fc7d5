package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;

/**
 * If we have a query that has a single exists filter and that single fiter is a node on a single-value property
 * then the exists has no effect and should be removed.
 * Effect on the query can occur only if there is implicit not on the exists (which is the case for negated single-value properties)
 * and this not is used in a logical OR context
 */
public class RemoveExistsOnSingleValueProperties extends AbstractFilterOptimization {

    @Override
    public TraversalControl visit(Exists target, OptimizationContext context) {
        List<ExpressionTerm> terms = target.getTerms();
        if (terms.size() == 1) {
            ExpressionTerm<?> term = terms.get(0);
            // && binds tighter than ||, so this reads (single-value node and not a root Literal
            // filter and not under a Not) or a Not over Exists terms only.
            if (isSingleValueNode(term) && !isLiteralFilter(term, context) && !isInsideNegation(context.getParentContext()) || isNotExists(term)) {
                context.replaceCurrentWith(term);
            }
        }
        return TraversalControl.CONTINUE;
    }

    private static boolean isSingleValueNode(ExpressionTerm<?> term) {
        // Multivalued properties are excluded, and so is a "name" property whose containing
        // shape's container is a name literal.
        return ((term instanceof Node) && !((Node) term).getPropertyShape().isMultivalued() && !isLangName(((Node) term).getPropertyShape()));
    }

    private static boolean isLangName(PropertyShape propertyShape) {
        return propertyShape.getName().equals("name") && propertyShape.getContainedIn().getContainedIn().isNameLiteral();

    }

    /**
     * A Literal node counts as a literal filter only at the root, where there is no parent
     * context.
     */
    private static boolean isLiteralFilter(ExpressionTerm<?> term, OptimizationContext context) {
        return (term instanceof Node) && "Literal".equals(((Node) term).getShape().getId())
                && context.getParentContext() == null;
    }

    /**
     * Walks up the ancestors. The nearest Exists ends the search with false and the nearest Not
     * with true. The root yields false.
     */
    private static boolean isInsideNegation(OptimizationContext context) {
        if (context == null || context.getCurrentNode() == null) {
            return false;
        }
        if (context.getCurrentNode() instanceof Exists) {
            return false;
        } else if (isNegation(context.getCurrentNode())) {
            return true;
        }
        return isInsideNegation(context.getParentContext());
    }

    private static boolean isNotExists(ExpressionTerm<?> term) {
        return isNegation(term) && allSubTermsAreExists((Expression) term);
    }

    private static boolean allSubTermsAreExists(Expression term) {
        return term.getTerms().stream().allMatch(Exists.class::isInstance);
    }

    private static boolean isNegation(ExpressionValue<?> value) {
        return value instanceof Not;
    }
}
