/*
 * Pairs one filter expression with a selection list. acceptFilterVisitor runs the visitor on a
 * deep copy, so the held filter is never changed, and it returns this same instance when the copy
 * still equals the original.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitor;
import com.zenvatra.models.query.ExpressionVisitorContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A simple action filter, consisting of only one expression filter value and selections.
 * The acceptFilterVisitor doesn't return a new object if the filter hasn't been modified during the visitor.
 */
public class SimpleActionFilter implements ActionFilter {
    private final ExpressionValue<Object> filter;
    private final List<Selectable> selections;

    /**
     * Stores both references as given; the selection list is shared with the caller, not copied.
     */
    public SimpleActionFilter(ExpressionValue<Object> filter, List<Selectable> selections) {
        this.filter = filter;
        this.selections = selections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExpressionValue<Object> getFilter() {
        return filter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Selectable> getSelections() {
        return selections;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public <R, C extends ExpressionVisitorContext> SimpleActionFilter acceptFilterVisitor(ExpressionVisitor<R, C> visitor, C context) {
        // The visitor works on a copy, and equality with the untouched original shows whether it
        // changed anything.
        final ExpressionValue<Object> filterCopy = filter.deepCopy();
        filterCopy.accept(visitor, context);
        if (filter.equals(filterCopy)) {
            return this;
        }
        // The new list copies only the list itself; the Selectable elements are shared.
        return new SimpleActionFilter(filterCopy, new LinkedList<>(selections));
    }

    /**
     * Copies the filter deeply and the selections into a new list.
     */
    @SuppressWarnings("unchecked")
    public SimpleActionFilter deepCopy() {
        return new SimpleActionFilter(filter.deepCopy(), new LinkedList<>(selections));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, so a subclass instance is never equal even with the same
        // filter and selections.
        if (o == null || getClass() != o.getClass()) return false;
        SimpleActionFilter that = (SimpleActionFilter) o;
        return Objects.equals(filter, that.filter) && Objects.equals(selections, that.selections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, selections);
    }

    @Override
    public String toString() {
        return "ActionFilter{" +
                "filter=" + filter +
                ", selections=" + selections +
                '}';
    }
}
