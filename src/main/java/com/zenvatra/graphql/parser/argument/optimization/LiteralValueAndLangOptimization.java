/*
 * Rewrites a filter on a literal property that tests value and lang separately into a single EQ or
 * IN over combined language-tagged values. For each literal Node it works on a deep copy. A nested
 * FilterExpressionOptimizer first runs an OptimizationInfoCollector over the copy to gather the EQ
 * and IN values found under value and lang nodes. ExpressionUpdater passes then remove each
 * gathered term, and the cross product of values and langs, converted to the langString scalar
 * type, is appended to the copy. A Not, or an Or whose nearest enclosing node is neither value nor
 * lang, ends the collecting pass early, and the original node is swapped for the copy only when
 * both kinds of term were found.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.ScalarType;
import com.zenvatra.models.query.Equals;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.In;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/*
    This class attempts to optimize cases like
    {value : {...}, lang {...}}
    **/
public class LiteralValueAndLangOptimization extends AbstractFilterOptimization {

    /**
     * Turns each value/lang map into a value of the langString scalar type.
     */
    private final InputValueConverter valueConverter;

    public LiteralValueAndLangOptimization(InputValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    @Override
    public TraversalControl visit(Node node, OptimizationContext context) {

        // Non-literal properties are left untouched.
        if (!node.getPropertyShape().isLiteral()) {
            return TraversalControl.CONTINUE;
        }

        // The work is done on a deep copy, so the original tree changes only through
        // replaceCurrentWith below.
        Node copy = node.deepCopy();
        FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer();

        OptimizationInfoCollector collector = new OptimizationInfoCollector(valueConverter);

        // Run an expression optimizer on a copied node to extract the values for value and lang
        optimizer.addOptimization(collector);
        // The result is ignored, because the collector records what it finds in its own lists.
        optimizer.optimize(copy);

        // If a value/lang combination is found, an expression term combining the value/lang pairs is returned.
        // The collector has gathered all the value/lang pair terms and the below
        // method removes them with the help of the given consumer
        ExpressionTerm<?> expressionTerm = collector.applyOptimizationIfApplicable(copy, currentTerm -> {
            // Each call runs a full ExpressionUpdater pass over the copy to delete one gathered
            // term.
            removeTerm(copy, currentTerm);
        });

        // The combined term is added and the node replaced only when one was found and the copy is
        // still an exists check.
        if (expressionTerm != null && copy.isExistsCheck()) {
            copy.append(expressionTerm);
            context.replaceCurrentWith(copy);
        }

        // CANCEL is returned whether or not a rewrite happened.
        return TraversalControl.CANCEL;
    }

    /**
     * Builds a one-optimization chain that deletes oldTerm by identity; the updater also removes
     * any exists-check node or empty expression it meets, and each removal restarts the pass.
     */
    private void removeTerm(Node node, ExpressionTerm<?> oldTerm) {
        FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer();
        ExpressionUpdater updater = new ExpressionUpdater(oldTerm, null);
        optimizer.addOptimization(updater);
        optimizer.optimize(node);
    }

    private static class OptimizationInfoCollector extends AbstractFilterOptimization {

        private final InputValueConverter valueConverter;

        /**
         * Raw compared values, kept in encounter order; langs holds the same for lang nodes. The
         * term lists hold the EQ and IN terms those values came from, so they can be deleted
         * later. A collector serves one copy only, and its lists are never cleared.
         */
        private List<Object> values = new LinkedList<>();
        private List<Object> langs = new LinkedList<>();
        private List<ExpressionTerm<?>> langTerms = new LinkedList<>();
        private List<ExpressionTerm<?>> valueTerms = new LinkedList<>();

        OptimizationInfoCollector(InputValueConverter valueConverter) {
            this.valueConverter = valueConverter;
        }

        @Override
        public TraversalControl visit(Node target, OptimizationContext context) {
            if (!"lang".equals(target.getPropertyShape().getName()) && !"value".equals(target.getPropertyShape().getName())) {
                return TraversalControl.CANCEL;
            }
            // Return CONTINUE as we would like to continue the traversal to process the lang and value pairs
            return TraversalControl.CONTINUE;
        }

        @Override
        public TraversalControl visit(Equals target, OptimizationContext context) {
            collectValues(target, Collections.singletonList(target.getValue()), context);
            return TraversalControl.CONTINUE;
        }

        @Override
        public TraversalControl visit(In target, OptimizationContext context) {
            // The IN value is treated as the list of compared values.
            collectValues(target, (List<Object>) target.getValue(), context);
            return TraversalControl.CONTINUE;
        }

        @Override
        public TraversalControl visit(Not target, OptimizationContext context) {
            return TraversalControl.QUIT;
        }

        @Override
        public TraversalControl visit(Or target, OptimizationContext context) {
            // An OR inside a lang or value node lists alternative values, which may be crossed. An
            // OR above them holds alternative pairs, which may not, so the pass ends as for Not.
            Node parentNode = findParentNode(context);
            String parentName = parentNode == null ? null : parentNode.getPropertyShape().getName();
            return "lang".equals(parentName) || "value".equals(parentName) ? TraversalControl.CONTINUE : TraversalControl.QUIT;
        }

        /**
         * Terms whose nearest enclosing node is neither lang nor value are ignored.
         */
        private void collectValues(ExpressionTerm<?> term, List<Object> termValues, OptimizationContext context) {
            Node parentNode = findParentNode(context);
            if (parentNode == null) {
                // skip collection of value/lang if there is no node upper in the expression tree
                return;
            }

            if ("lang".equals(parentNode.getPropertyShape().getName())) {
                langs.addAll(termValues);
                langTerms.add(term);
            } else if ("value".equals(parentNode.getPropertyShape().getName())) {
                values.addAll(termValues);
                valueTerms.add(term);
            }
        }

        /**
         * Walks up the context chain past non-Node values to the nearest enclosing Node. For lang
         * → OR → EQ, the EQ's parent context holds the OR, whose parent holds the lang node, so
         * lang is returned. Returns null when no Node is above.
         */
        private Node findParentNode(OptimizationContext context) {
            OptimizationContext parentContext = context.getParentContext();
            while (parentContext != null && !(parentContext.getCurrentNode() instanceof Node)) {
                parentContext = parentContext.getParentContext();
                if (parentContext == null) {
                    return null;
                }
            }
            return parentContext != null && parentContext.getCurrentNode() instanceof Node ?
                    (Node) parentContext.getCurrentNode() : null;
        }

        ExpressionTerm applyOptimizationIfApplicable(Node node, Consumer<ExpressionTerm<?>> optimization) {
            // Returns null without removing anything when either side is missing, so terms are
            // deleted only after combining succeeded.
            if (langTerms.isEmpty() || valueTerms.isEmpty()) {
                return null;
            }

            // Combines first, so that an IllegalStateException leaves the copy unchanged.
            ExpressionTerm<?> term = combineValues(node);

            valueTerms.forEach(optimization);
            langTerms.forEach(optimization);
            return term;
        }

        private ExpressionTerm<?> combineValues(Node node) {
            ExpressionTerm<?> term;
            // The langString scalar is looked up two schema levels up from the node's shape.
            Map<String, ScalarType> scalarTypes = node.getShape().getContainedIn().getContainedIn().getTypes();

            ScalarType langString = scalarTypes.get("langString");
            List<Object> newValueList = new LinkedList<>();
            // Cross product: values [a, b] with langs [en, fi] give four maps, {a, en}, {a, fi},
            // {b, en} and {b, fi}, which yields an IN; one value and one lang yield an EQ.
            for (Object value : values) {
                langs.stream()
                        .map(createValue(value, langString))
                        .forEach(newValueList::add);
            }
            if (newValueList.size() == 1) {
                term = ExpressionsFactory.term("EQ", newValueList.get(0));
            } else if (newValueList.isEmpty()) {
                // Both term lists are non-empty here, but an IN with an empty list adds a term
                // without adding values, which can leave the product empty.
                throw new IllegalStateException("Expected at least one value and lang combination!");
            } else {
                term = ExpressionsFactory.term("IN", newValueList);
            }
            return term;
        }

        /**
         * Value wrappers are unwrapped, so the converter only ever receives plain objects.
         */
        private Function<Object, Object> createValue(Object value, ScalarType langString) {
            return lang -> {
                Map<String, Object> valueMap = new HashMap<>(4);
                if (value instanceof Value) {
                    valueMap.put("value", ((Value) value).getValue());
                } else {
                    valueMap.put("value", value);
                }
                if (lang instanceof Value) {
                    valueMap.put("lang", ((Value) lang).getValue());
                } else {
                    valueMap.put("lang", lang);
                }
                return valueConverter.convert(valueMap, langString);
            };
        }
    }

    /**
     * Replaces termToReplace, matched by identity, with termToSet, or removes it when termToSet is
     * null; every removal returns RERUN so the tree is walked again after each change.
     */
    private static class ExpressionUpdater extends AbstractFilterOptimization {

        private final ExpressionTerm<?> termToReplace;
        private final ExpressionTerm<?> termToSet;

        private ExpressionUpdater(ExpressionTerm<?> termToReplace, ExpressionTerm<?> termToSet) {
            this.termToReplace = termToReplace;
            this.termToSet = termToSet;
        }


        @Override
        public TraversalControl visit(Node target, OptimizationContext context) {
            if (target.isExistsCheck()) {
                context.removeCurrent();
                return TraversalControl.RERUN;
            }
            return TraversalControl.CONTINUE;
        }

        @Override
        public TraversalControl visit(Equals target, OptimizationContext context) {
            return replaceOrRemoveTerm(target, context);
        }

        @Override
        public TraversalControl visit(In target, OptimizationContext context) {
            return replaceOrRemoveTerm(target, context);
        }

        @Override
        protected TraversalControl visitExpression(Expression expression, OptimizationContext context) {
            // Expressions emptied by earlier removals are dropped as well.
            if (expression.getTerms().isEmpty()) {
                context.removeCurrent();
                return TraversalControl.RERUN;
            }
            return TraversalControl.CONTINUE;
        }

        private TraversalControl replaceOrRemoveTerm(ExpressionTerm<?> target, OptimizationContext context) {
            // Matching is by identity rather than equals, so equal-looking terms elsewhere in the
            // tree are not touched.
            if (termToReplace == target) {
                if (termToSet == null) {
                    context.removeCurrent();
                    return TraversalControl.RERUN;
                }
                context.replaceCurrentWith(termToSet);
                // Only one term is targeted, so the pass ends after a replacement.
                return TraversalControl.QUIT;
            }
            return TraversalControl.CONTINUE;
        }

    }
}
