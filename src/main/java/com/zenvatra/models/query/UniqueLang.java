/*
 * A UNIQ_LANG node with no fields of its own; accept selects the UniqueLang overload of visit, and
 * deepCopy passes a new UniqueLang to copyInto.
 */
package com.zenvatra.models.query;

/**
 * UNIQ_LANG: At most one value per language.
 */
public class UniqueLang extends AbstractExpression {

    @Override
    public String getName() {
        return "UNIQ_LANG";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public UniqueLang deepCopy() {
        return copyInto(new UniqueLang());
    }
}
