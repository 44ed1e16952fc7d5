/*
 * Checks filter rewrites run through a FilterExpressionOptimizer with one optimization added.
 * Pushing NOT down turns a negated comparison into its opposite operator and a negated AND into an
 * OR of negated terms. Removing single expressions replaces a group holding one term with that
 * term. Results are compared either with terms built by ExpressionsFactory or with toString text.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Value;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PushNotDownTheExpressionOptimizerTest {

    /**
     * Builds a fresh optimizer on each call, so no state carries over between assertions.
     */
    private static ExpressionValue<?> pushNotDown(ExpressionValue<?> expression) {
        return new FilterExpressionOptimizer().addOptimization(new PushNotDownTheExpressionOptimizer()).optimize(expression);
    }

    private static Expression not(ExpressionTerm term) {
        return ExpressionsFactory.not().addTerm(term);
    }

    @Test
    void negatedTermsBecomeTheirOpposites() {
        assertEquals(ExpressionsFactory.term("NEQ", "a"), pushNotDown(not(ExpressionsFactory.term("EQ", "a"))));
        ExpressionValue<?> notIn = pushNotDown(not(ExpressionsFactory.term("IN", Arrays.asList("a", "b"))));
        assertEquals(ExpressionsFactory.term("NIN", Arrays.asList("a", "b")), notIn);
        // The NIN result holds its list items as Value wrappers, not raw strings.
        assertEquals(Arrays.asList(new Value<>("a"), new Value<>("b")), notIn.getValue());
        // NOT over AND of GT 1 and RE x becomes OR of LTE 1 and NRE x.
        assertEquals("{OR: [{LTE: 1}, {NRE: x}]}",
                pushNotDown(not(ExpressionsFactory.and().addTerm(ExpressionsFactory.term("GT", 1)).addTerm(ExpressionsFactory.term("RE", "x")))).toString());
    }

    @Test
    void singleTermGroupsAreReplacedByTheirTerm() {
        FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer().addOptimization(new RemoveSingleExpressions());
        Expression tree = ExpressionsFactory.or()
                .addTerm(ExpressionsFactory.and().addTerm(ExpressionsFactory.term("EQ", 1)))
                .addTerm(not(ExpressionsFactory.term("EQ", 2)));
        // The one-term AND collapses to its EQ, while the one-term NOT inside the OR stays a NOT
        // group.
        assertEquals("{OR: [{EQ: 1}, {NOT: [{EQ: 2}]}]}", optimizer.optimize(tree).toString());
        // A single-term group at the root is itself replaced, so optimize returns the bare term.
        assertEquals(ExpressionsFactory.term("EQ", 1), optimizer.optimize(ExpressionsFactory.and().addTerm(ExpressionsFactory.term("EQ", 1))));
    }
}
