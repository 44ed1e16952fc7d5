/*
 * Negated case-insensitive regex term, the counterpart of CaseInsensitiveRegex, with the same
 * untyped operand.
 */
package com.zenvatra.models.query;

/**
 * NIRE: The value does not match the regular expression, ignoring case.
 */
public class CaseInsensitiveRegexMismatch extends AbstractExpressionTerm<Object> {

    public CaseInsensitiveRegexMismatch(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "NIRE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public CaseInsensitiveRegexMismatch deepCopy() {
        // Copies through the constructor; getValueCopy deep-copies an expression operand, turns a
        // collection into a new list and shares anything else.
        return new CaseInsensitiveRegexMismatch(getValueCopy());
    }
}
