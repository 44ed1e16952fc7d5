/*
 * A MINUS node with no fields of its own; accept dispatches visitors to it, and deepCopy passes a
 * new empty Minus to copyInto and returns the result.
 */
package com.zenvatra.models.query;

/**
 * MINUS: Removes the solutions that match the terms.
 */
public class Minus extends AbstractExpression {

    @Override
    public String getName() {
        return "MINUS";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Minus deepCopy() {
        return copyInto(new Minus());
    }
}
