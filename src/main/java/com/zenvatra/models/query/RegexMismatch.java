/*
 * The negated counterpart of Regex, an NRE term with one Object operand; accept selects the
 * RegexMismatch overload of visit, and deepCopy builds a new instance from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * NRE: The value does not match the regular expression.
 */
public class RegexMismatch extends AbstractExpressionTerm<Object> {

    public RegexMismatch(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "NRE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public RegexMismatch deepCopy() {
        return new RegexMismatch(getValueCopy());
    }
}
