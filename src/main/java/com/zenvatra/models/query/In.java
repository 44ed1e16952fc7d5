/*
 * Membership term whose operand is the list of accepted values; IdSelector takes each element as
 * an id.
 */
package com.zenvatra.models.query;

import java.util.List;

/**
 * IN: The value is one of the listed values.
 */
public class In extends AbstractExpressionTerm<List<Object>> {

    public In(List<Object> value) {
        super(value);
    }

    @Override
    public String getName() {
        return "IN";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public In deepCopy() {
        // getValueCopy returns a new LinkedList of copied elements, so editing the copy's list
        // leaves this term's list unchanged.
        return new In(getValueCopy());
    }
}
