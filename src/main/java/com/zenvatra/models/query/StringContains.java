/*
 * A CONTAINS term with one Object operand for substring tests; accept hands this to the
 * StringContains overload of visit, and deepCopy builds a new instance from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * CONTAINS: The value contains the operand.
 */
public class StringContains extends AbstractExpressionTerm<Object> {

    public StringContains(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "CONTAINS";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public StringContains deepCopy() {
        return new StringContains(getValueCopy());
    }
}
