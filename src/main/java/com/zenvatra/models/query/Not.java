/*
 * A NOT node with no fields of its own that validates its terms through checkForAtLeastOneTerm,
 * dispatches visitors through accept and copies itself by passing a new Not to copyInto.
 */
package com.zenvatra.models.query;

/**
 * NOT: The conjunction of the terms does not hold.
 */
public class Not extends AbstractExpression {

    @Override
    public String getName() {
        return "NOT";
    }

    @Override
    public void validate() {
        checkForAtLeastOneTerm();
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Not deepCopy() {
        return copyInto(new Not());
    }
}
