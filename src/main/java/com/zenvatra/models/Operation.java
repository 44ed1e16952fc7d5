/*
 * A selectable operation with a type, replaceable arguments and a validity flag; by default it has
 * no property of its own.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;

import java.util.Optional;

public interface Operation extends Selectable {

    @Override
    String getName();

    @Override
    default Optional<PropertyShape> getProperty() {
        return Optional.empty();
    }

    OperationType getOperationType();

    @Override
    Arguments getArguments();

    void setArguments(Arguments arguments);

    boolean isValid();

    void invalidate();

    /**
     * Two getContainedIn hops up from the defining type lead to the schema.
     */
    default SomlSchema getSchema() {
        return getDefinedInType().getContainedIn().getContainedIn();
    }
}
