package com.zenvatra.models.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A leaf of the expression tree wrapping a literal value or a list of values.
 */
public class Value<V> implements ExpressionValue<V> {

    /**
     * Stands for a removed or absent value.
     */
    @SuppressWarnings("rawtypes")
    public static final Value NULL_VALUE = new Value<>(null);

    private final V value;

    public Value(V value) {
        this.value = value;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    /**
     * A wrapped list is copied into a new list; the elements are shared.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Value<V> deepCopy() {
        return new Value<>(value instanceof List ? (V) new ArrayList<>((List<?>) value) : value);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Value && Objects.equals(value, ((Value<?>) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
