/*
 * Holds the state for one level of a walk over an expression tree, with a link to the context of
 * the enclosing level, so getParentNode and repeated getParentContext calls reach the ancestors. A
 * visitor records what should take the current node's place: replaceCurrentWith stores a new node
 * and removeCurrent stores null.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitorContext;

/**
 * Context for filter optimization
 */
public class OptimizationContext implements ExpressionVisitorContext {

    private final OptimizationContext parentContext;
    private ExpressionValue currentNode;

    private ExpressionValue replaceWith;


    public OptimizationContext() {
        this(null);
    }

    public OptimizationContext(OptimizationContext parentContext) {
        this.parentContext = parentContext;
    }

    public ExpressionValue getParentNode() {
        if (parentContext != null) {
            return parentContext.getCurrentNode();
        }
        return null;
    }

    public ExpressionValue getCurrentNode() {
        return currentNode;
    }

    public ExpressionValue getReplaceWith() {
        return replaceWith;
    }

    public void replaceCurrentWith(ExpressionValue replaceWith) {
        this.replaceWith = replaceWith;
    }

    public void removeCurrent() {
        replaceCurrentWith(null);
    }

    public OptimizationContext getParentContext() {
        return parentContext;
    }

    /**
     * Only code in this package can call this. It sets the replacement equal to the new node, so a
     * visitor that records nothing leaves the node unchanged, and no replacement left from the
     * previous sibling carries over.
     */
    void onSibling(ExpressionValue sibling) {
        this.currentNode = sibling;
        this.replaceWith = sibling;
    }
}
