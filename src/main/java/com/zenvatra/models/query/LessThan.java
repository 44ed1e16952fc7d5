/*
 * An LT comparison term holding one operand of any type; accept dispatches visitors to it, and
 * deepCopy returns a new LessThan built from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * LT: The value is less than the operand.
 */
public class LessThan extends AbstractExpressionTerm<Object> {

    public LessThan(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "LT";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        // Passing this picks the LessThan overload of visit at compile time.
        return visitor.visit(this, context);
    }

    @Override
    public LessThan deepCopy() {
        return new LessThan(getValueCopy());
    }
}
