package com.zenvatra.models.query;

/**
 * An anonymous group of terms that all hold. When it replaces a term of a parent
 * expression its terms are spliced into the parent.
 */
public class ExpressionCollection extends AbstractExpression {

    @Override
    public String getName() {
        return "COLLECTION";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public ExpressionCollection deepCopy() {
        return copyInto(new ExpressionCollection());
    }
}
