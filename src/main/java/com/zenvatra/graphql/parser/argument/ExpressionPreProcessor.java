package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

import java.util.Map;

/**
 * Changes a where sub-clause in place before its keys are read. Both overloads do nothing unless
 * overridden.
 */
public interface ExpressionPreProcessor {

    default void preProcess(Map<String, Object> filters, Shape parentType) {
        // nothing to do
    }

    default void preProcess(Map<String, Object> filters, PropertyShape parentType) {
        // nothing to do
    }
}
