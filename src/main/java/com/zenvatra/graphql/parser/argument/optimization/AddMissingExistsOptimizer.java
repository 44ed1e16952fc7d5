/*
 * Wraps each Node whose parent is not an Exists in a term-only Exists, then lets the default node
 * visit continue; Nodes already under an Exists are left as they are.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;

public class AddMissingExistsOptimizer extends AbstractFilterOptimization {

    @Override
    public TraversalControl visit(Node target, OptimizationContext context) {
        if (!(context.getParentNode() instanceof Exists)) {
            context.replaceCurrentWith(Exists.withoutAndContainer().addTerm(target));
        }
        return super.visit(target, context);
    }
}
