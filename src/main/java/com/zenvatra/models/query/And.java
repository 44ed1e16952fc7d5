/*
 * Conjunction node; IdSelector descends through it when looking for ids, unlike through Or or Not.
 */
package com.zenvatra.models.query;

/**
 * AND: All terms hold.
 */
public class And extends AbstractExpression {

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public void validate() {
        // An And with an empty term list fails validation.
        checkForAtLeastOneTerm();
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public And deepCopy() {
        return copyInto(new And());
    }
}
