/*
 * Equality term; IdSelector reads its value when it sits under an id node.
 */
package com.zenvatra.models.query;

/**
 * EQ: The value equals the operand.
 */
public class Equals extends AbstractExpressionTerm<Object> {

    public Equals(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "EQ";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Equals deepCopy() {
        // The operand is copied by getValueCopy, so a string or number operand stays shared.
        return new Equals(getValueCopy());
    }
}
