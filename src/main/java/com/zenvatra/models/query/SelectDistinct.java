package com.zenvatra.models.query;

/**
 * SELECT_DISTINCT: A sub-query selecting the distinct solutions of its term.
 */
public class SelectDistinct extends AbstractExpression {

    @Override
    public String getName() {
        return "SELECT_DISTINCT";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public SelectDistinct deepCopy() {
        return copyInto(new SelectDistinct());
    }
}
