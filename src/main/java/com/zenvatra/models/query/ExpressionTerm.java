package com.zenvatra.models.query;

/**
 * A named operator or node holding one value.
 */
public interface ExpressionTerm<V> extends ExpressionValue<V> {

    String getName();

    void setValue(V value);
}
