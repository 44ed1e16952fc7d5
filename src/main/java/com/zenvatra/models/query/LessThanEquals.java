package com.zenvatra.models.query;

/**
 * LTE: The value is less than or equal to the operand.
 */
public class LessThanEquals extends AbstractExpressionTerm<Object> {

    public LessThanEquals(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "LTE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public LessThanEquals deepCopy() {
        return new LessThanEquals(getValueCopy());
    }
}
