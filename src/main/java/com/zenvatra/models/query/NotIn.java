/*
 * An NIN term whose operand is a list of values rather than a single value; accept hands this to
 * the NotIn overload of visit, and deepCopy builds a new NotIn from getValueCopy().
 */
package com.zenvatra.models.query;

import java.util.List;

/**
 * NIN: The value is none of the listed values.
 */
public class NotIn extends AbstractExpressionTerm<List<Object>> {

    public NotIn(List<Object> value) {
        super(value);
    }

    @Override
    public String getName() {
        return "NIN";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public NotIn deepCopy() {
        return new NotIn(getValueCopy());
    }
}
