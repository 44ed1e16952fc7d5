/*
 * Simplifies redundant nesting in filter trees. And and Or nodes are flattened in place when all
 * of their terms are of the same kind. Exists and Not nodes record a replacement in the context
 * instead. Nested ExpressionCollection wrappers are looked through one level when flattening, and
 * they are recursed into when removing a double Not or a double Exists.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.TraversalControl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Removes double exists: exists(exists(node))-->exists(node)
 * Removes double not: not(not(a>2))-->(a>2)
 * Merges two and on the same level and(and(a>2,b>3),and(c>3,d>4))-- and(a>2,b>3,c>3,d>4)
 * Merges two or stat are on the same level or(or(a>2,b>3),or(c>3,d>4))--> or(a>2,b>3,c>3,d>4)
 */
public class RemoveDuplicateExpressions extends AbstractFilterOptimization {


    @Override
    public TraversalControl visit(And target, OptimizationContext context) {
        flatDuplicateExpressions(target, And.class);
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Exists target, OptimizationContext context) {
        removeDoubleExists(target.getTerms(), context);
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Not target, OptimizationContext context) {
        return removeDoubleNegation(target.getTerms(), context);
    }

    @Override
    public TraversalControl visit(Or target, OptimizationContext context) {
        flatDuplicateExpressions(target, Or.class);
        return TraversalControl.CONTINUE;
    }


    /**
     * Flattens only when every term, after unwrapping collections one level, is of the given type.
     * For example, and(and(a,b), and(c)) becomes and(a,b,c), while and(and(a,b), c) stays as it is
     * because c is not an And.
     */
    private void flatDuplicateExpressions(Expression target, Class<? extends Expression> type) {
        // An And or Or with no terms is left as is. Without this check, allMatch would be true on
        // the empty stream.
        if (target.getTerms().isEmpty()) {
            return;
        }
        if (streamTerms(target).allMatch(type::isInstance)) {
            List<ExpressionTerm> flattenedTerms = streamTerms(target)
                    .flatMap(term -> ((Expression) term).getTerms().stream())
                    .collect(Collectors.toList());
            // The term list is replaced in place, so the target node keeps its identity and no
            // replacement is recorded in the context.
            target.getTerms().clear();
            target.getTerms().addAll(flattenedTerms);
        }
    }

    /**
     * Replaces each ExpressionCollection with its own terms, one level deep, and passes every
     * other term through unchanged.
     */
    private Stream<ExpressionTerm> streamTerms(Expression target) {
        return target.getTerms()
                .stream()
                .flatMap(term -> (term instanceof ExpressionCollection) ? (((ExpressionCollection) term).getTerms()
                        .stream()) : (Stream.of(term)));
    }

    /**
     * Only a single-term Not is simplified, and a lone collection term is searched through
     * recursively. For example, not(not(a>2, b>3)) becomes a collection of a>2 and b>3, because
     * the inner Not has more than one term.
     */
    private TraversalControl removeDoubleNegation(List<ExpressionTerm> terms, OptimizationContext context) {
        if (terms.size() == 1) {
            ExpressionTerm term = terms.get(0);
            if (term instanceof Not) {
                List<ExpressionTerm> expressionTerms = ((Not) term).getTerms();
                if (expressionTerms.size() == 1) {
                    context.replaceCurrentWith(expressionTerms.get(0));
                } else {
                    ExpressionCollection expressionCollection = new ExpressionCollection();
                    expressionTerms.forEach(expressionCollection::addTerm);
                    context.replaceCurrentWith(expressionCollection);
                }
                // RERUN is returned only when a replacement has been recorded. Every other path
                // returns CONTINUE.
                return TraversalControl.RERUN;
            } else if (term instanceof ExpressionCollection) {
                return removeDoubleNegation(((ExpressionCollection) term).getTerms(), context);
            }
        }
        return TraversalControl.CONTINUE;
    }

    /**
     * Looks only at a single term. An inner Exists replaces the outer one, and a collection is
     * searched recursively. An And or Or replaces the Exists only if all of its terms are Exists.
     * An empty And or Or also qualifies, because allMatch is true on an empty stream.
     */
    private void removeDoubleExists(List<ExpressionTerm> terms, OptimizationContext context) {
        if (terms.size() == 1) {
            ExpressionTerm term = terms.get(0);
            //exists (exists(g:node))-->exists(g: node)
            if (term instanceof Exists) {
                context.replaceCurrentWith(term);
            } else if (term instanceof ExpressionCollection) {
                removeDoubleExists(((ExpressionCollection) term).getTerms(), context);
            } else if (term instanceof And || term instanceof Or) {
                if (((Expression) term).getTerms().stream().allMatch(Exists.class::isInstance)) {
                    //exists(and(exists(a),exists(b)))-->and(exists(a),exists(b))
                    context.replaceCurrentWith(term);
                }
            }
        }
    }
}
