package com.zenvatra.models;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitor;
import com.zenvatra.models.query.ExpressionVisitorContext;

import java.util.List;

/**
 * An RBAC where filter: the filter expression and the selections it refers to.
 */
public interface ActionFilter {

    ExpressionValue<Object> getFilter();

    List<Selectable> getSelections();

    /**
     * Visits the filter and returns the filter with the visitor's changes, or this filter when
     * nothing changed.
     */
    <R, C extends ExpressionVisitorContext> ActionFilter acceptFilterVisitor(ExpressionVisitor<R, C> visitor, C context);
}
