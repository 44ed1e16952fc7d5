/*
 * Inclusive greater-than term; it differs from GreaterThan only by its name and its visit
 * overload.
 */
package com.zenvatra.models.query;

/**
 * GTE: The value is greater than or equal to the operand.
 */
public class GreaterThanEquals extends AbstractExpressionTerm<Object> {

    public GreaterThanEquals(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "GTE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public GreaterThanEquals deepCopy() {
        // A copy has the same class, name and value, so it equals this term under
        // AbstractExpressionTerm.equals.
        return new GreaterThanEquals(getValueCopy());
    }
}
