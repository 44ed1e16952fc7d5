/*
 * An NEQ comparison term with one operand of any type; accept hands this to the NotEquals overload
 * of visit, and deepCopy wraps getValueCopy() in a new NotEquals.
 */
package com.zenvatra.models.query;

/**
 * NEQ: The value differs from the operand.
 */
public class NotEquals extends AbstractExpressionTerm<Object> {

    public NotEquals(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "NEQ";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public NotEquals deepCopy() {
        return new NotEquals(getValueCopy());
    }
}
