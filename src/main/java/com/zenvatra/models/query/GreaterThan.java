/*
 * Strict greater-than term holding an untyped operand, routed to visitExpressionTerm by
 * AbstractExpressionVisitor.
 */
package com.zenvatra.models.query;

/**
 * GT: The value is greater than the operand.
 */
public class GreaterThan extends AbstractExpressionTerm<Object> {

    public GreaterThan(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "GT";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public GreaterThan deepCopy() {
        // getValueCopy deep-copies an expression operand and shares a scalar, so the copy compares
        // equal to this term.
        return new GreaterThan(getValueCopy());
    }
}
