/*
 * Rewrites a single-term Not so that an Exists beneath it with a positive sub-query index becomes
 * a Minus. visit skips Nots inside a branch and Nots with several terms, and returns QUIT once any
 * ancestor is an Exists. For a direct Not Exists, the Not is replaced by a Minus holding the
 * Exists' terms. For a Not over an Or of two or more terms, the first positive Exists is taken out
 * of the Or.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Minus;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.TraversalControl;

/**
 * Converts a {@code NOT EXISTS} (directly or as a branch of an {@link Or}) into a {@link Minus}
 * operation when the sub-query index of the {@link Exists} is positive.
 */
public class AddMinus extends SubQueryCreationOptimization {

    public AddMinus(RepoStatistics repoStatistics) {
        super(repoStatistics);
    }

    @Override
    public TraversalControl visit(Not target, OptimizationContext context) {
        if (areWeInABranch(context)) {
            return TraversalControl.CONTINUE;
        }

        if (target.getTerms().size() != 1) {
            return TraversalControl.CONTINUE;
        }

        if (areWeInExists(context)) {
            /*
             * Do not create sub-queries inside Exists clauses.
             */
            return TraversalControl.QUIT;
        }

        ExpressionTerm term = target.getTerms().get(0);
        if (term instanceof Exists) {
            if (subQueryIndex((Exists)term, context) > 0) {
                Minus minus = new Minus();
                ((Exists) term).getTerms().forEach(minus::addTerm);
                // replace entire Not Exists with the Minus expression
                context.replaceCurrentWith(minus);
                return TraversalControl.QUIT;
            }
        } else if (term instanceof Or) {
            Or or = (Or)term;
            if (or.getTerms().size() < 2) {
                return TraversalControl.CONTINUE;
            }
            Exists toReplace = null;
            // Only the first Exists with a positive index is moved out; later ones stay in the Or.
            for (ExpressionTerm subTerm : or.getTerms()) {
                if (subTerm instanceof Exists) {
                    if (subQueryIndex((Exists)subTerm, context) > 0) {
                        toReplace = (Exists)subTerm;
                        break;
                    }
                }
            }
            if (toReplace != null) {
                or.getTerms().remove(toReplace);
                // Example: NOT(OR(EXISTS a, b)), where the Exists has a positive index, becomes a
                // collection of MINUS(a) followed by NOT(b).
                ExpressionCollection collection = new ExpressionCollection();
                Minus minus = new Minus();
                toReplace.getTerms().forEach(minus::addTerm);
                collection.addTerm(minus);
                if (or.getTerms().size() == 1) {
                    // avoid a single-item Or
                    target.getTerms().clear();
                    target.addTerm(or.getTerms().get(0));
                }
                // The Not, now over the reduced Or or over its single remaining term, follows the
                // Minus in the collection that replaces it.
                collection.addTerm(target);
                context.replaceCurrentWith(collection);
                return TraversalControl.QUIT;
            }
        }

        return TraversalControl.CONTINUE;
    }

    /**
     * Walks up from the parent context to the root and returns true as soon as any ancestor node
     * is an Exists; the current node itself is not checked.
     */
    private boolean areWeInExists(OptimizationContext context) {
        OptimizationContext curContext = context.getParentContext();
        while(curContext != null) {
            if (curContext.getCurrentNode() instanceof Exists) {
                return true;
            }
            curContext = curContext.getParentContext();
        }
        return false;
    }
}
