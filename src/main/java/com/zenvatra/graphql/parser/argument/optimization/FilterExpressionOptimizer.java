/*
 * Runs a list of filter optimizations over an expression tree in the order they were added, with
 * each pass taking the previous pass's result. The chain stops once a pass removes the whole
 * expression and returns null. Each pass is an OptimizationAlgorithm that walks the tree
 * depth-first and calls the optimization as a visitor with an OptimizationContext. Afterwards it
 * edits the parent in place, removing the visited value when the context holds no replacement, or
 * swapping in a new one. The TraversalControl the visitor returns steers the walk: QUIT ends the
 * pass, RERUN starts a new pass from the root, and otherwise the walk goes on into whatever value
 * remains.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;

import java.util.ArrayList;
import java.util.List;

public class FilterExpressionOptimizer {

    /**
     * Order matters, because later optimizations see the tree as earlier ones left it.
     */
    private List<FilterExpressionOptimization> optimizations;

    public FilterExpressionOptimizer() {
        optimizations = new ArrayList<>();
    }

    /**
     * Returns this so that calls can be chained.
     */
    public FilterExpressionOptimizer addOptimization(FilterExpressionOptimization optimization) {
        optimizations.add(optimization);
        return this;
    }

    /**
     * Same as the one-argument optimize, except that optimizations listing operationType among
     * their excluded operations are skipped.
     */
    public ExpressionValue optimize(ExpressionValue expression, OperationType operationType) {
        ExpressionValue current = expression;
        for (FilterExpressionOptimization optimization : optimizations) {
            if (optimization.getExcludedOperations().contains(operationType)) {
                continue;
            }
            current = new OptimizationAlgorithm(optimization, current)
                    .optimize();
            // A null result means the whole expression was removed, so there is nothing left for
            // later optimizations to work on.
            if (current == null) {
                break;
            }
        }
        return current;
    }

    public ExpressionValue optimize(ExpressionValue expression) {
        ExpressionValue current = expression;
        for (FilterExpressionOptimization optimization : optimizations) {
            current = new OptimizationAlgorithm(optimization, current)
                    .optimize();
            if (current == null) {
                break;
            }
        }
        return current;
    }

    private static class OptimizationAlgorithm {

        private final FilterExpressionOptimization optimization;
        /**
         * Root of this pass; a RERUN requested below the root restarts from here.
         */
        private ExpressionValue rootExpressionValue;

        OptimizationAlgorithm(FilterExpressionOptimization optimization, ExpressionValue optimizationRoot) {
            this.optimization = optimization;
            this.rootExpressionValue = optimizationRoot;
        }

        public ExpressionValue optimize() {
            OptimizationContext context = new OptimizationContext();
            try {
                return optimizeAndTraverse(rootExpressionValue, context);
            } catch (AbortExecutionException abe) {
                // A QUIT anywhere in the walk unwinds through this exception, and the pass then
                // returns the replacement held by the root context instead of the traversal
                // result.
                return context.getReplaceWith();
            }
        }

        private ExpressionValue optimizeAndTraverse(ExpressionValue expression, OptimizationContext context) throws AbortExecutionException {
            TraversalControl control = applyOptimization(expression, context);

            // applyOptimization may have replaced or removed the value, so the value to descend
            // into is read back from the context, not taken from the argument.
            ExpressionValue expressionValue = context.getCurrentNode();
            if (control == TraversalControl.QUIT || expressionValue == null) {
                return expressionValue;
            }

            if (expressionValue instanceof Expression) {
                // One child context serves all the terms, and applyOptimization calls onSibling on
                // it for each term in turn.
                OptimizationContext subContext = new OptimizationContext(context);

                // Iterate over a copy of the terms, as the optimization may remove terms while traversing
                boolean hasValueRemoval = false;
                for (ExpressionTerm term : new ArrayList<>(((Expression) expressionValue).getTerms())) {
                    ExpressionValue termExecution = optimizeAndTraverse(term, subContext);
                    // A null traversal result means that term was deleted from this expression.
                    hasValueRemoval |= termExecution == null;
                }
                // Run the optimization on the expression again when any of its terms was removed
                if (hasValueRemoval && control != TraversalControl.CANCEL) {
                    // The repeat visit lets the optimization react to the shrunken term list; a
                    // CANCEL, which also comes back after this expression itself was removed,
                    // suppresses it.
                    return optimizeAndTraverse(expressionValue, context);
                }
            } else if (expressionValue instanceof Node) {
                // The traversal result is not used because changes are made in place on the node.
                Expression nodeExpression = ((Node) expressionValue).getValue();
                OptimizationContext subContext = new OptimizationContext(context);
                optimizeAndTraverse(nodeExpression, subContext);
            }
            return expressionValue;
        }

        /**
         * Returns the control that decides whether the caller descends. A QUIT from the visitor
         * never comes back from here, because it is thrown as AbortExecutionException; QUIT is
         * only returned after a rerun.
         */
        private TraversalControl applyOptimization(ExpressionValue<?> value, OptimizationContext context) throws AbortExecutionException {
            context.onSibling(value);
            TraversalControl control = value.accept(optimization, context);
            ExpressionValue optimizedExpression = context.getReplaceWith();
            if (shouldRemoveCurrentNode(context)) {
                // A removal at the root has no parent to edit, and the null replacement instead
                // flows back as the pass result.
                if (context.getParentNode() != null) {
                    removeNodeFromParent(context.getParentNode(), value);
                }

                // Cancel the current sequence so that execution continues at the parent expression,
                // unless a rerun was requested
                if (control != TraversalControl.RERUN) {
                    return TraversalControl.CANCEL;
                }
            } else if (shouldReplaceCurrentNode(context)) {
                replaceNodeInParent(context.getParentNode(), value, optimizedExpression);
                if (control == TraversalControl.CONTINUE) {
                    // When the visitor replaced the value and asked to continue, the new value is
                    // at once visited by the same optimization, so chained rewrites apply before
                    // descending.
                    return applyOptimization(optimizedExpression, context);
                }
            }

            if (control == TraversalControl.QUIT) {
                throw new AbortExecutionException();
            } else if (control == TraversalControl.RERUN) {
                // The rerun already processed the tree, so its result becomes the current value.
                optimizedExpression = rerunOptimization(optimizedExpression, context);

                // Stop here so the rerun result is not traversed again by the same optimization
                control = TraversalControl.QUIT;
            }
            // Points the context at the surviving value, or at null after a removal, so that the
            // caller's getCurrentNode sees it.
            context.onSibling(optimizedExpression);
            return control;
        }

        private ExpressionValue rerunOptimization(ExpressionValue optimizedExpression, OptimizationContext context) {
            // There are two options here either our rootExpression is optimized or the expression resulting
            // from the current change
            ExpressionValue newOptimizationRoot = rootExpressionValue;
            // At the root no parent absorbed the change, so the new value becomes the root; below
            // the root the edit is already part of the tree reachable from rootExpressionValue.
            if (context.getParentNode() == null) {
                newOptimizationRoot = optimizedExpression;
            }

            if (newOptimizationRoot == null) {
                return null;
            }

            return new OptimizationAlgorithm(optimization, newOptimizationRoot)
                            .optimize();
        }

        private boolean shouldReplaceCurrentNode(OptimizationContext context) {
            // Uses an identity comparison. At the root, with no parent, a replacement is not
            // written anywhere and only surfaces through the context.
            return context.getReplaceWith() != context.getCurrentNode() &&
                    context.getParentNode() != null;
        }

        private boolean shouldRemoveCurrentNode(OptimizationContext context) {
            return context.getReplaceWith() == null;
        }

        /**
         * Terms are found with indexOf, which uses equals, and a missing term throws
         * IllegalStateException. A collection replacement is spliced into place: parent terms [A,
         * B, C] with B replaced by a collection [X, Y] become [A, X, Y, C].
         */
        private void replaceNodeInParent(ExpressionValue parentNode, ExpressionValue toReplace, ExpressionValue replaceWith) {
            if (parentNode instanceof Expression) {
                ExpressionTerm termToReplace = getAsTerm(toReplace);
                List<ExpressionTerm> parentTerms = ((Expression) parentNode).getTerms();
                int index = parentTerms.indexOf(termToReplace);
                if (index > -1) {
                    if (replaceWith instanceof ExpressionCollection) {
                        ExpressionCollection collection = (ExpressionCollection) replaceWith;
                        parentTerms.remove(index);
                        parentTerms.addAll(index, collection.getTerms());
                    } else {
                        parentTerms.set(index, getAsTerm(replaceWith));
                    }
                } else {
                    throw new IllegalStateException("Could not find the term " + termToReplace.getName() + "in the " + parentNode);

                }
            } else if (parentNode instanceof Node) {
                ((Node) parentNode).setValue(new ExpressionCollection().addTerm(getAsTerm(replaceWith)));
            } else if (parentNode instanceof ExpressionTerm) {
                ((ExpressionTerm) parentNode).setValue(replaceWith);
            } else if (parentNode != null) {
                throw new IllegalStateException("Can't replace node from non Expression instance");
            }
        }

        /**
         * Removing from an Expression uses List.remove, which leaves the list unchanged if the
         * term is absent. A Node parent gets an empty collection and a term parent gets
         * Value.NULL_VALUE, so neither is left without a value.
         */
        private void removeNodeFromParent(ExpressionValue parentNode, ExpressionValue value) {
            if (parentNode instanceof Expression) {
                ((Expression) parentNode).getTerms().remove(getAsTerm(value));
            } else if (parentNode instanceof Node) {
                ((Node) parentNode).setValue(new ExpressionCollection());
            } else if (parentNode instanceof ExpressionTerm) {
                ((ExpressionTerm) parentNode).setValue(Value.NULL_VALUE);
            } else if (parentNode != null) {
                throw new IllegalStateException("Can't remove node from non Expression instance");
            }
        }

        /**
         * Throws IllegalStateException for any non-term, including null.
         */
        private ExpressionTerm getAsTerm(ExpressionValue value) {
            if (value instanceof ExpressionTerm) {
                return (ExpressionTerm) value;
            } else {
                throw new IllegalStateException("Expected ExpressionTerm got " + (value == null ? "null" : value.getClass().getSimpleName()));
            }
        }

    }

    /**
     * Checked exception used only to unwind the recursion on QUIT back to optimize.
     */
    private static class AbortExecutionException extends Exception{
    }

}
