package com.zenvatra.models.query;

/**
 * A node of the filter expression tree. Implementations compare by value.
 *
 * @param <V> the type of the held value
 */
public interface ExpressionValue<V> {

    V getValue();

    <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context);

    /**
     * A copy that shares no mutable part of the tree with the original.
     */
    ExpressionValue<V> deepCopy();
}
