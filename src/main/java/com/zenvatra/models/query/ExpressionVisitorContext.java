package com.zenvatra.models.query;

/**
 * Marker for the state passed along with an {@link ExpressionVisitor}.
 */
public interface ExpressionVisitorContext {
}
