package com.zenvatra.models.query;

/**
 * ALL_EXISTS: Every value of the property matches the terms and at least one value exists.
 */
public class AllExists extends AbstractExpression {

    @Override
    public String getName() {
        return "ALL_EXISTS";
    }

    @Override
    public void validate() {
        checkForAtLeastOneTerm();
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public AllExists deepCopy() {
        return copyInto(new AllExists());
    }
}
