/*
 * Replaces one Exists with a SelectDistinct holding only that Exists' first term, choosing it by
 * sub-query index; nothing happens inside a branch. Under an And with two or more Exists terms,
 * the one with the highest index is swapped in place. A lone Exists not under a Not or Or is
 * swapped only when its index is positive. Each rewrite returns QUIT.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddSelectDistinct extends SubQueryCreationOptimization {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddSelectDistinct.class);

    public AddSelectDistinct(RepoStatistics repoStatistics, List<OperationType> excludedOperations) {
        super(repoStatistics, excludedOperations);
    }

    public AddSelectDistinct(RepoStatistics repoStatistics) {
        super(repoStatistics);
    }

    @Override
    public TraversalControl visit(And target, OptimizationContext context) {
        if (areWeInABranch(context)) {
            return TraversalControl.CONTINUE;
        }

        List<Exists> exists = target.getTerms().stream()
                .filter(Exists.class::isInstance)
                .map(Exists.class::cast)
                .collect(Collectors.toList());
        if (exists.size() < 2) {
            return TraversalControl.CONTINUE;
        }

        Exists replaceOffer = null;
        // Starting at -1, any index above it beats having no pick, and a later Exists replaces the
        // pick only with a strictly higher index; e.g. 0.2, 0.7, 0.7 picks the second.
        double replaceIdx = -1;
        for (Exists ex : exists) {
            double offerIdx = subQueryIndex(ex, context);
            if (offerIdx > replaceIdx) {
                replaceIdx = offerIdx;
                replaceOffer = ex;
            }
        }

        if (replaceOffer != null) {
            SelectDistinct selectDistinct = new SelectDistinct();
            selectDistinct.addTerm(replaceOffer.getTerms().get(0));
            int idx = target.getTerms().indexOf(replaceOffer);
            // Set in the And's own list at the same position, so term order is kept.
            target.getTerms().set(idx, selectDistinct);
            return TraversalControl.QUIT;
        }

        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Exists target, OptimizationContext context) {
        // An Exists directly under a Not or Or is never rewritten here.
        if (context.getParentNode() instanceof Not || context.getParentNode() instanceof Or) {
            return TraversalControl.CONTINUE;
        }

        if (areWeInABranch(context)) {
            return TraversalControl.CONTINUE;
        }

        double idx = subQueryIndex(target, context);
        if (idx > 0) {
            LOGGER.debug("Optimizing to SELECT DISTINCT the following expression: " + target);
            SelectDistinct selectDistinct = new SelectDistinct();
            selectDistinct.addTerm(target.getTerms().get(0));
            context.replaceCurrentWith(selectDistinct);
            return TraversalControl.QUIT;
        }
        return TraversalControl.CONTINUE;
    }
}
