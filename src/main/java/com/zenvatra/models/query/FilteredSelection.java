/*
 * Pairs an optional filter expression with a Selectable that is attached later through
 * setSelection. The expression is fixed at construction. The selection is the only mutable part,
 * and it is left out of equals and hashCode although toString prints it.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.Selectable;

import java.util.Objects;

public class FilteredSelection {
    private Selectable selection;
    private final ExpressionValue<?> expression;

    public FilteredSelection(ExpressionValue<?> expression) {
        this.expression = expression;
    }

    /**
     * Copies both fields from other; a null other gives an instance with neither an expression nor
     * a selection.
     */
    public FilteredSelection(FilteredSelection other) {
        if (other != null) {
            this.selection = other.selection;
            this.expression = other.expression;
        } else {
            this.expression = null;
        }
    }

    public Selectable getSelection() {
        return selection;
    }

    public void setSelection(Selectable selection) {
        this.selection = selection;
    }

    public ExpressionValue getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FilteredSelection)) {
            return false;
        }
        FilteredSelection that = (FilteredSelection) obj;
        return Objects.equals(expression, that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expression);
    }

    @Override
    public String toString() {
        return new StringBuilder(256).append("FilteredSelection{").append("expression=")
                .append(expression).append(", selection=").append(selection).append('}')
                .toString();
    }
}
