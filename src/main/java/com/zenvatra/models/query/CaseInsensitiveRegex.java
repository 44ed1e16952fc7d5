/*
 * Case-insensitive regex term whose operand is held as an untyped Object.
 */
package com.zenvatra.models.query;

/**
 * IRE: The value matches the regular expression, ignoring case.
 */
public class CaseInsensitiveRegex extends AbstractExpressionTerm<Object> {

    public CaseInsensitiveRegex(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "IRE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public CaseInsensitiveRegex deepCopy() {
        // Copies through the constructor; getValueCopy deep-copies an expression operand and
        // shares a plain pattern string.
        return new CaseInsensitiveRegex(getValueCopy());
    }
}
