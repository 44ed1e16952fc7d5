/*
 * A STRSTARTS term with one Object operand for prefix tests; accept hands this to the
 * StringStartWith overload of visit, and deepCopy builds a new instance from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * STRSTARTS: The value starts with the operand.
 */
public class StringStartWith extends AbstractExpressionTerm<Object> {

    public StringStartWith(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "STRSTARTS";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public StringStartWith deepCopy() {
        return new StringStartWith(getValueCopy());
    }
}
