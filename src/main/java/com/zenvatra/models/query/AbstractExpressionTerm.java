package com.zenvatra.models.query;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the value of a term. Two terms are equal when they have the same class, name and value.
 */
public abstract class AbstractExpressionTerm<V> implements ExpressionTerm<V> {

    private V value;

    protected AbstractExpressionTerm(V value) {
        this.value = value;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public abstract AbstractExpressionTerm<V> deepCopy();

    /**
     * An expression value is deep-copied, a collection becomes a new list of copied elements, and
     * anything else is returned as it is.
     */
    @SuppressWarnings("unchecked")
    protected V getValueCopy() {
        return (V) copyOf(value);
    }

    /**
     * Sets a copy of this value on the given new instance and returns it.
     */
    protected <T extends AbstractExpressionTerm<V>> T copyInto(T copy) {
        copy.setValue(getValueCopy());
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof ExpressionValue) {
            return ((ExpressionValue<?>) value).deepCopy();
        } else if (value instanceof Collection) {
            List<Object> copy = new LinkedList<>();
            ((Collection<?>) value).forEach(item -> copy.add(copyOf(item)));
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AbstractExpressionTerm<?> that = (AbstractExpressionTerm<?>) obj;
        return Objects.equals(getName(), that.getName()) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), getName(), value);
    }

    @Override
    public String toString() {
        return '{' + getName() + ": " + value + '}';
    }
}
