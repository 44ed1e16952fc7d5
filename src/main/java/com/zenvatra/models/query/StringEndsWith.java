/*
 * A STRENDS term with one Object operand for suffix tests; accept hands this to the StringEndsWith
 * overload of visit, and deepCopy builds a new instance from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * STRENDS: The value ends with the operand.
 */
public class StringEndsWith extends AbstractExpressionTerm<Object> {

    public StringEndsWith(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "STRENDS";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public StringEndsWith deepCopy() {
        return new StringEndsWith(getValueCopy());
    }
}
