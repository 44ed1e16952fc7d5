package com.zenvatra.graphql.parser.exceptions;

import graphql.GraphQLError;

import java.util.List;
import java.util.Objects;

/**
 * Thrown when an {@link com.zenvatra.models.Operation} is invalid. Carries the GraphQL errors describing the problem.
 *
 */
public class InvalidOperationException extends IllegalArgumentException {

    private final List<GraphQLError> errors;

    /**
     * Constructor
     * @param s description of the error
     * @param errors the errors that caused the exception, must not be null
     */
    public InvalidOperationException(String s, List<GraphQLError> errors) {
        super(s);
        // Fails fast with a NullPointerException, so getErrors never returns null.
        this.errors = Objects.requireNonNull(errors, "Errors list cannot be null!");
    }

    /**
     * Returns the same list given to the constructor, so changes to it show here.
     */
    public List<GraphQLError> getErrors() {
        return errors;
    }
}
