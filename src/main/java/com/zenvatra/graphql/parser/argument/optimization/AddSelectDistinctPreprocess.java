/*
 * Splits an Exists whose only term is an And into an And of term-only Exists, one per inner term,
 * e.g. EXISTS(AND(a, b)) becomes AND(EXISTS a, EXISTS b), and returns CANCEL after the swap; every
 * other Exists is left alone. The no-argument constructor excludes no operations.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.TraversalControl;

import java.util.Collections;
import java.util.List;

public class AddSelectDistinctPreprocess extends AbstractFilterOptimization {

    public AddSelectDistinctPreprocess(List<OperationType> excludedOperations) {
        super(excludedOperations);
    }

    public AddSelectDistinctPreprocess() {
        super(Collections.emptyList());
    }

    @Override
    public TraversalControl visit(Exists target, OptimizationContext context) {
        if (target.getTerms().size() == 1) {
            ExpressionTerm term = target.getTerms().get(0);
            if (term instanceof And) {
                List<ExpressionTerm> innerTerms = ((And) term).getTerms();
                And and = new And();
                for (ExpressionTerm innerTerm : innerTerms) {
                    // Each inner term gets its own Exists without an And container, because it
                    // holds a single term.
                    Exists exists = Exists.withoutAndContainer();
                    exists.addTerm(innerTerm);
                    and.addTerm(exists);
                }
                context.replaceCurrentWith(and);
                return TraversalControl.CANCEL;
            }
        }
        return TraversalControl.CONTINUE;
    }
}
