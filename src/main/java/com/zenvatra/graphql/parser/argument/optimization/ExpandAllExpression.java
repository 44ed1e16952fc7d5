/*
 * Rewrites All and AllExists terms into negated Exists forms, and drops Exists wrappers that are
 * empty or that wrap only such terms. An All becomes NOT EXISTS over its terms, with each Node
 * value among those terms replaced by a Not of its former value. An AllExists becomes an And of
 * that same form and an Exists over a copy of it with the values below its last nodes cleared.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.All;
import com.zenvatra.models.query.AllExists;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;

import java.util.Iterator;
import java.util.List;

/**
 * Expand any {@link All} expressions in an Exists.
 */
public class ExpandAllExpression extends AbstractFilterOptimization {

    @Override
    public TraversalControl visit(Exists target, OptimizationContext context) {
        List<ExpressionTerm> terms = target.getTerms();

        if (terms.isEmpty()) {
            context.removeCurrent();
            return TraversalControl.CONTINUE;
        }

        // When every term is an All or AllExists, or every term is an And made only of them, the
        // Exists is replaced by its first term alone.
        if (isAndWithSupportedExpression(terms) ||
                terms.stream().allMatch(All.class::isInstance) ||
                terms.stream().allMatch(AllExists.class::isInstance)) {

            context.replaceCurrentWith(terms.get(0));
        }
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(All target, OptimizationContext context) {
        Expression expanded = expandAll(target);
        context.replaceCurrentWith(expanded);
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(AllExists target, OptimizationContext context) {
        // The copy is taken before expandAll, which rewrites the Node values of target, so the
        // Exists half is built from the unwrapped values.
        AllExists copy = target.deepCopy();
        removeAllAfterLastNode(copy);

        Expression exists = wrapInExists(copy);
        Expression expression = ExpressionsFactory.and()
                .addTerm(expandAll(target))
                .addTerm(exists);
        context.replaceCurrentWith(expression);
        return TraversalControl.CONTINUE;
    }

    /* Removes id nodes and clears the values below the last Node in the expression, so it can be used
    as a condition for the other properties.
     */
    private void removeAllAfterLastNode(Expression expression) {
        // Removal goes through the iterator so the list can shrink while it is walked; nested
        // Expressions and non-scalar node values are handled recursively, while a scalar node
        // keeps its name but gets an empty collection.
        Iterator<ExpressionTerm> it = expression.getTerms().iterator();
        while (it.hasNext()) {
            ExpressionTerm term = it.next();
            if (term instanceof Node) {
                Node node = (Node)term;
                if (node.getName().equals("id")) {
                    it.remove();
                } else if (node.getPropertyShape().isScalarType()) {
                    node.setValue(new ExpressionCollection());
                } else {
                    removeAllAfterLastNode(node.getValue());
                }
            } else if (term instanceof Expression) {
                removeAllAfterLastNode((Expression)term);
            }
        }
    }

    private Expression expandAll(Expression target) {
        // The terms are wrapped first; then the value of each Node in target's terms is replaced
        // by a Not of its old value.
        Expression not = wrapTermsInNotExists(target);
        wrapNodeTermInNotExists(target);
        return not;
    }

    private boolean isAndWithSupportedExpression(List<ExpressionTerm> terms) {
        return terms.stream().allMatch(And.class::isInstance) &&
                terms.stream()
                        .map(Expression.class::cast)
                        .flatMap(term -> term.getTerms().stream())
                        .allMatch(term -> term instanceof All || term instanceof AllExists);
    }

    // wraps the terms of the target in NOT EXISTS
    private Expression wrapTermsInNotExists(Expression target) {
        return ExpressionsFactory.not().addTerm(wrapInExists(target));
    }

    // several terms need an Exists with an And container, a single one does not
    private Expression wrapInExists(Expression target) {
        Expression exists;

        if (target.getTerms().size() > 1) {
            exists = ExpressionsFactory.exists();
        } else {
            exists = Exists.withoutAndContainer();
        }
        target.getTerms().forEach(exists::addTerm);
        return exists;
    }

    private void wrapNodeTermInNotExists(Expression target) {
        for (ExpressionTerm term : target.getTerms()) {
            if (term instanceof Node) {
                Node node = (Node)term;
                Expression expression = node.getValue();
                Expression not = ExpressionsFactory.not();
                // A collection's terms go into the Not one by one, so the Not is not nested over a
                // plain grouping; any other expression is added whole.
                if (expression instanceof ExpressionCollection) {
                    expression.getTerms().forEach(not::addTerm);
                } else {
                    not.addTerm(expression);
                }
                node.setValue(new ExpressionCollection().addTerm(not));
            } else if (term instanceof Expression) {
                wrapNodeTermInNotExists((Expression)term);
            }
        }
    }
}
