/*
 * ALL quantifier node that holds its conditions as terms and leaves their storage and copying to
 * AbstractExpression.
 */
package com.zenvatra.models.query;

/**
 * ALL: Every value of the property matches the terms.
 */
public class All extends AbstractExpression {

    @Override
    public String getName() {
        return "ALL";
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
    public All deepCopy() {
        // copyInto deep-copies the term list into the fresh instance.
        return copyInto(new All());
    }
}
