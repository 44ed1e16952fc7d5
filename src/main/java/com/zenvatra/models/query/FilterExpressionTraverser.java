/*
 * Walks a filter expression tree in pre-order, asking a caller's visitor about each node before
 * its children. PreOrderTraverser decides how to reach the children of each kind of node.
 * TraversalContext pushes each node onto the caller's context before the visitor sees it and pops
 * it once its subtree is done. A pass is repeated from the root, with the same context, for as
 * long as it ends with RERUN.
 */
package com.zenvatra.models.query;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Collection;
import java.util.function.BiFunction;

public class FilterExpressionTraverser {

    private static final PreOrderTraverser PRE_ORDER_TRAVERSER = new PreOrderTraverser();

    private FilterExpressionTraverser() {
        // do nothing
    }

    public static void traversePreOrder(ExpressionValue<?> root,
                                        ExpressionVisitor<TraversalControl, ExpressionTraverserContext> visitor) {
        // Uses a fresh ExpressionTraverserContext, so no node stack state carries over between
        // calls.
        traversePreOrder(root, visitor, new ExpressionTraverserContext());
    }

    public static <E extends ExpressionTraverserContext> void traversePreOrder(ExpressionValue<?> root,
                                                                               ExpressionVisitor<TraversalControl, E> visitor, E context) {

        TraversalControl control = TraversalControl.RERUN;

        // A visitor that keeps returning RERUN keeps this loop running, so it must change
        // something that lets a later pass finish.
        while (control == TraversalControl.RERUN) {
            control = root.accept(PRE_ORDER_TRAVERSER, new TraversalContext<>(visitor, context));
        }
    }

    private static class PreOrderTraverser extends AbstractExpressionVisitor<TraversalControl, TraversalContext> {

        public TraversalControl visit(Node target, TraversalContext context) {
            // A Node has one child, its value expression, which is walked after the node itself.
            return visitNodeAndThen(target, context, (node, ctx) -> node.getValue().accept(this, ctx));
        }

        public TraversalControl visit(Value target, TraversalContext context) {
            return visitNodeAndThen(target, context, (node, ctx) -> TraversalControl.CONTINUE);
        }

        @Override
        protected TraversalControl visitExpression(Expression target, TraversalContext context) {
            return visitNodeAndThen(target, context, this::traverseCollectionOfSubExpressions);
        }

        @Override
        protected TraversalControl visitExpressionTerm(ExpressionTerm target, TraversalContext context) {
            return visitNodeAndThen(target, context, this::traverseExpressionTerm);
        }

        private TraversalControl traverseExpressionTerm(ExpressionTerm node, TraversalContext ctx) {
            // A term's value may be a single expression, a collection of operands, or a plain
            // value with no children.
            if (node.getValue() instanceof ExpressionValue) {
                return ((ExpressionValue<?>) node.getValue()).accept(this, ctx);
            } else if (node.getValue() instanceof Collection) {
                return traverseCollectionOfSubExpressions(node, ctx);
            } else {
                return TraversalControl.CONTINUE;
            }
        }

        @SuppressWarnings("unchecked")
        private TraversalControl traverseCollectionOfSubExpressions(ExpressionValue<?> node, TraversalContext ctx) {
            // Items that are not an ExpressionValue, such as raw literals, are skipped. Any result
            // other than CONTINUE stops the remaining siblings and is passed up, so a RERUN deep
            // in the tree ends the whole pass at once.
            for (Object item : (Collection<Object>) node.getValue()) {
                if (item instanceof ExpressionValue) {
                    TraversalControl control = ((ExpressionValue<?>) item).accept(this, ctx);
                    if (control == TraversalControl.CANCEL) {
                        throw new IllegalStateException(
                                "TraversalControl.CANCEL not expected during expression traversal: " + item);
                    } else if (control != TraversalControl.CONTINUE) {
                        return control;
                    }
                }
            }

            return TraversalControl.CONTINUE;
        }

        @SuppressWarnings("unchecked")
        private <E extends ExpressionValue<?>> TraversalControl visitNodeAndThen(E target, TraversalContext<?> context,
                                                                                 BiFunction<E, TraversalContext, TraversalControl> subNodeAction) {
            // The visitor's verdict decides whether to descend: null counts as CONTINUE, and any
            // other value skips this node's children.
            TraversalControl control = context.handleNode(target);
            control = ObjectsUtil.getOrDefault(control, TraversalControl.CONTINUE);

            if (control == TraversalControl.CONTINUE) {
                control = subNodeAction.apply(target, context);
            }

            // Runs whether or not the children were visited, so each push in handleNode is matched
            // by exactly one pop after every subtree.
            context.popLastNode();

            // Interpret unexpected CANCEL as CONTINUE
            if (control == TraversalControl.CANCEL) {
                // A visitor returning CANCEL for a node skips only that subtree, and its siblings
                // are still visited.
                return TraversalControl.CONTINUE;
            }

            return control;
        }
    }

    static class TraversalContext<E extends ExpressionTraverserContext> implements ExpressionVisitorContext {
        private final ExpressionVisitor<TraversalControl, E> visitor;
        private final E context;

        TraversalContext(ExpressionVisitor<TraversalControl, E> visitor, E context) {
            this.visitor = visitor;
            this.context = context;
        }

        TraversalControl handleNode(ExpressionValue<?> target) {
            // The node is pushed before the visitor runs, so the context the visitor receives
            // already includes it.
            this.context.push(target);
            return target.accept(this.visitor, this.context);
        }

        void popLastNode() {
            this.context.pop();
        }
    }
}
