package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/*
    Removes redundant value exists checks from nested filters on Literal fields, such as
    {where: {desc: {value: {EQ: "asdasd" }, lang: {EQ "fi"}}}}
*/
public class LangStringFilterOptimization extends AbstractFilterOptimization {

    @Override
    public TraversalControl visit(Node target, OptimizationContext context) {
        // Only nodes of the "Literal" shape that are not exists checks are rewritten.
        if (!"Literal".equals(target.getShape().getId())) {
            return TraversalControl.CONTINUE;
        }
        if (target.isExistsCheck()) {
            return TraversalControl.CONTINUE;
        }

        List<ExpressionTerm> terms = target.getValue().getTerms();
        // Direct "value" exists checks are dropped. CANCEL keeps this optimization from descending
        // into the changed terms.
        if (terms.stream().anyMatch(isValueExists())) {
            terms.removeIf(isValueExists());
            return TraversalControl.CANCEL;
        } else if (terms.stream().anyMatch(isValueExistsInsideExpression())) {
            // remove all value exists checks from the nested expressions
            iterateSubExpression(target.getValue())
                    .forEach(exp ->
                    {
                        // iterate over the items in the expressions and remove any value exists checks
                        iterateSubExpression(exp).forEach(expression -> expression.getTerms().removeIf(isValueExists()));
                        // remove empty expressions inside the expression
                        exp.getTerms().removeIf(emptyExpression());
                    });
            // remove empty top level expressions
            terms.removeIf(emptyExpression());
            return TraversalControl.CANCEL;
        }
        return TraversalControl.CONTINUE;
    }

    private static Predicate<? super ExpressionTerm> emptyExpression() {
        // Only Expression terms with no terms left count as empty. Empty nodes and values are
        // kept.
        return term -> term instanceof Expression && ((Expression) term).getValue().isEmpty();
    }

    private static Stream<Expression> iterateSubExpression(Expression exp) {
        return exp
                    .getTerms()
                    .stream()
                    .filter(Expression.class::isInstance)
                    .map(Expression.class::cast);
    }

    private static Predicate<? super ExpressionTerm> isValueExistsInsideExpression() {
        // This looks exactly two levels down: a term that is an Expression, then its
        // sub-expressions' direct terms.
        return term -> term instanceof Expression && iterateSubExpression((Expression) term)
                .anyMatch(exp -> exp.getTerms()
                        .stream()
                        .anyMatch(isValueExists()));
    }

    private static Predicate<? super ExpressionTerm> isValueExists() {
        // This matches a Node on the "value" property that is an exists check.
        return term -> term instanceof Node &&
                ((Node) term).getPropertyShape().getName().equals("value") &&
                ((Node) term).isExistsCheck();
    }

}
