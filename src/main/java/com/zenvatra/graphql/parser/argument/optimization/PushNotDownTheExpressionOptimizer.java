/*
 * Rewrites a Not whose only term can be negated directly, moving the negation onto the comparisons
 * below it. A Not over a single And becomes an Or of Nots, one per conjunct. A Not over a single
 * Exists, or over a single term that is not an Expression, is handed to a nested optimizer built
 * from NotConverter. That optimizer swaps each comparison for its complement term. Its result is
 * used only when it differs from a deep copy taken before the run. Any other Not, such as one over
 * an Or or one with several terms, is left unchanged.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.And;
import com.zenvatra.models.query.CaseInsensitiveRegex;
import com.zenvatra.models.query.CaseInsensitiveRegexMismatch;
import com.zenvatra.models.query.Equals;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.GreaterThan;
import com.zenvatra.models.query.GreaterThanEquals;
import com.zenvatra.models.query.In;
import com.zenvatra.models.query.LessThan;
import com.zenvatra.models.query.LessThanEquals;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.NotEquals;
import com.zenvatra.models.query.NotIn;
import com.zenvatra.models.query.Regex;
import com.zenvatra.models.query.RegexMismatch;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;

/**
 * This optimization pushes the not expressions as down
 * in the expression tree as possible, and as much as possible to the triple patterns, so they can be reversed
 * Examples:
 * not (a=1)--> a≠1
 * not (a>1)--> a<=1
 * not (!a=1)-->a=1
 * not(a=1 and b=2)-->(not(a=1)) or (not(b=2))-->a≠1 or b≠2
 * not(exists(g: Field))-> not inside the exists expression are pushed inside, using the same rules
 */
public class PushNotDownTheExpressionOptimizer extends AbstractFilterOptimization {

    /**
     * Turns each comparison it reaches into the opposite comparison, keeping the same value. Types
     * it does not override fall back to the base optimization.
     */
    private static class NotConverter extends AbstractFilterOptimization {


        @Override
        public TraversalControl visit(CaseInsensitiveRegex target, OptimizationContext context) {
            // A case-insensitive regex match becomes the term coded NIRE on the same pattern. The
            // visit then returns QUIT, so the new term is not negated a second time.
            ExpressionTerm noMatch = ExpressionsFactory.term("NIRE", target.getValue());
            context.replaceCurrentWith(noMatch);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(CaseInsensitiveRegexMismatch target, OptimizationContext context) {
            ExpressionTerm noMatch = ExpressionsFactory.term("IRE", target.getValue());
            context.replaceCurrentWith(noMatch);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(Equals target, OptimizationContext context) {
            ExpressionTerm notEquals = ExpressionsFactory.term("NEQ", target.getValue());
            context.replaceCurrentWith(notEquals);
            return TraversalControl.QUIT;
        }

        /**
         * Only the operator flips and the operand is kept, for example a>5 becomes a<=5, because
         * not(a>5) holds exactly when a<=5.
         */
        @Override
        public TraversalControl visit(GreaterThan target, OptimizationContext context) {
            ExpressionTerm lessOrEq = ExpressionsFactory.term("LTE", target.getValue());
            context.replaceCurrentWith(lessOrEq);
            return TraversalControl.QUIT;
        }

        /**
         * The strict and non-strict bounds swap, so a>=5 becomes a<5 and not a<=5.
         */
        @Override
        public TraversalControl visit(GreaterThanEquals target, OptimizationContext context) {
            ExpressionTerm lessThan = ExpressionsFactory.term("LT", target.getValue());
            context.replaceCurrentWith(lessThan);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(In target, OptimizationContext context) {
            ExpressionTerm notIn = ExpressionsFactory.term("NIN", target.getValue());
            context.replaceCurrentWith(notIn);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(LessThan target, OptimizationContext context) {
            ExpressionTerm greaterOrEq = ExpressionsFactory.term("GTE", target.getValue());
            context.replaceCurrentWith(greaterOrEq);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(LessThanEquals target, OptimizationContext context) {
            ExpressionTerm greaterThen = ExpressionsFactory.term("GT", target.getValue());
            context.replaceCurrentWith(greaterThen);
            return TraversalControl.QUIT;
        }

        /**
         * A NotEquals turns back into an equality term, which removes the negation entirely.
         */
        @Override
        public TraversalControl visit(NotEquals target, OptimizationContext context) {
            ExpressionTerm equals = ExpressionsFactory.term("EQ", target.getValue());
            context.replaceCurrentWith(equals);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(NotIn target, OptimizationContext context) {
            ExpressionTerm in = ExpressionsFactory.term("IN", target.getValue());
            context.replaceCurrentWith(in);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(Regex target, OptimizationContext context) {
            ExpressionTerm noMatch = ExpressionsFactory.term("NRE", target.getValue());
            context.replaceCurrentWith(noMatch);
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(RegexMismatch target, OptimizationContext context) {
            ExpressionTerm match = ExpressionsFactory.term("RE", target.getValue());
            context.replaceCurrentWith(match);
            return TraversalControl.QUIT;
        }

        /**
         * The walk goes past a Node only when its property is scalar and required, because only
         * then is every subject sure to have exactly one value to compare. In any other case it
         * returns QUIT and leaves the comparisons below unchanged.
         */
        @Override
        public TraversalControl visit(Node target, OptimizationContext context) {
            if (target.getPropertyShape().isScalarType() && target.getPropertyShape().isRequired()) {
                return TraversalControl.CONTINUE;
            } else {
                return TraversalControl.QUIT;
            }
        }
    }

    /**
     * Built once per instance and reused for every Not this class visits.
     */
    private final FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer()
            .addOptimization(new NotConverter());


    @Override
    public TraversalControl visit(Not target, OptimizationContext context) {
        List<ExpressionTerm> terms = target.getTerms();
        // Only a Not with exactly one term is rewritten. A Not with several terms falls through to
        // CONTINUE unchanged.
        if (terms.size() == 1) {
            ExpressionTerm term = terms.get(0);
            // For example, not(p and q and r) becomes or(not p, not q, not r).
            if (term instanceof And) {
                Expression or = convertNotAndToOr((And) term);
                context.replaceCurrentWith(or);
            } else if (term instanceof Exists || !(term instanceof Expression)) {
                ExpressionValue replaceWith = tryPushNotInsideExists(term);
                // A null result means the nested run changed nothing, so no replacement is
                // recorded and the Not stays.
                if (replaceWith != null) {
                    context.replaceCurrentWith(replaceWith);
                }
            }
        }
        // CONTINUE is returned whether or not a replacement was recorded.
        return TraversalControl.CONTINUE;
    }

    private ExpressionValue tryPushNotInsideExists(ExpressionValue term) {
        // The copy is taken before optimize runs, so the comparison sees the term as it was,
        // whether optimize returns a new tree or alters this one.
        ExpressionValue original = term.deepCopy();
        ExpressionValue optimized = optimizer.optimize(term);
        if (original.equals(optimized)) {
            //we did not optimize in any way
            return null;
        }
        return optimized;
    }


    /**
     * Each original conjunct is placed, uncopied, under its own new Not inside a single new Or.
     */
    private Expression convertNotAndToOr(And term) {
        Expression or = ExpressionsFactory.or();
        for (ExpressionTerm expressionTerm : term.getTerms()) {
            or.addTerm(ExpressionsFactory.not().addTerm(expressionTerm));
        }
        return or;
    }

}
