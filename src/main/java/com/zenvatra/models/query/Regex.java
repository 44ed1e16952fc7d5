/*
 * An RE term holding the regular expression operand as a plain Object; accept hands this to the
 * Regex overload of visit, and deepCopy builds a new Regex from getValueCopy().
 */
package com.zenvatra.models.query;

/**
 * RE: The value matches the regular expression.
 */
public class Regex extends AbstractExpressionTerm<Object> {

    public Regex(Object value) {
        super(value);
    }

    @Override
    public String getName() {
        return "RE";
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Regex deepCopy() {
        return new Regex(getValueCopy());
    }
}
