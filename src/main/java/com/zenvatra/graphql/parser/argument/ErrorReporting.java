/*
 * Collects parse errors for a tree of argument values while it walks their metadata. Each level's
 * metadata map holds a "sourceLocation" and nested maps keyed by property name or list index.
 * stepIn returns a child reporter over a nested map that shares the same error list, so errors
 * added at any depth end up in one list, which report() throws together. createError instead
 * builds an exception for one error right away, for the caller to throw.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.query.SourceLocation;

import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contains methods to help passing the error reporter around.
 */
class ErrorReporting {

    private final Map<String, Object> metadata;
    private final List<GraphQLError> errors;
    private final String property;

    ErrorReporting() {
        this(null, new ArrayList<>(), null);
    }

    private ErrorReporting(Map<String, Object> metadata) {
        this(metadata, new ArrayList<>(), null);
    }

    private ErrorReporting(Map<String, Object> metadata, List<GraphQLError> errors, String property) {
        this.metadata = metadata;
        this.errors = errors;
        this.property = property;
    }

    /**
     * The new root keeps the existing error list, so errors gathered under an earlier root are
     * still thrown by report() on the new one.
     */
    ErrorReporting newRootReporter(Map<String, Object> metadata) {
        if (errors == null) {
            return new ErrorReporting(metadata);
        } else {
            return new ErrorReporting(metadata, errors, null);
        }
    }

    ErrorReporting stepIn(String property) {
        return stepInInternal(property, property);
    }

    /**
     * The index is looked up as a string key, so stepIn(2) reads metadata key "2". The child keeps
     * the current property name, so messages still name the list property.
     */
    ErrorReporting stepIn(int idx) {
        return stepInInternal(String.valueOf(idx), property);
    }

    /**
     * A missing key or a non-map value throws at once, with a message such as "Unknown metadata
     * property: names.2".
     */
    private ErrorReporting stepInInternal(String property, String parentProperty) {
        Object val = metadata.get(property);
        if (val instanceof Map) {
            return new ErrorReporting((Map) val, errors, parentProperty);
        } else {
            throw createError(String.format("Unknown metadata property: %s.%s",
                    parentProperty, property));
        }
    }

    InvalidOperationException createError(String message) {
        return new InvalidOperationException("Query parsing error", Collections.singletonList(createGqlError(message)));
    }

    /**
     * Requires the current metadata map to hold a SourceLocation under "sourceLocation"; its line
     * and column are copied into graphql-java's own location type.
     */
    private SimpleGraphQlError createGqlError(String message) {
        SourceLocation sl = (SourceLocation) metadata.get("sourceLocation");
        return new SimpleGraphQlError(message, Collections.singletonList(
                new graphql.language.SourceLocation(sl.getLine(), sl.getColumn())),
                ErrorType.ValidationError);
    }

    void addError(String message) {
        errors.add(createGqlError(message));
    }

    void addErrorMessage(String template, Object... args) {
        addError(ErrorMessages.get(template, args));
    }

    SourceLocation getLocation() {
        return (SourceLocation) metadata.get("sourceLocation");
    }

    List<SourceLocation> getLocationAsList() {
        return Collections.singletonList((SourceLocation) metadata.get("sourceLocation"));
    }

    void report() {
        if (!errors.isEmpty()) {
            throw new InvalidOperationException("Query parsing error", errors);
        }
    }

    String getProperty() {
        return property;
    }
}
