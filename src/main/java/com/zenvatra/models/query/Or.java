/*
 * An OR node with no fields of its own; validate delegates to checkForAtLeastOneTerm, accept picks
 * the Or overload of visit, and deepCopy fills a new Or through copyInto.
 */
package com.zenvatra.models.query;

/**
 * OR: At least one term holds.
 */
public class Or extends AbstractExpression {

    @Override
    public String getName() {
        return "OR";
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
    public Or deepCopy() {
        return copyInto(new Or());
    }
}
