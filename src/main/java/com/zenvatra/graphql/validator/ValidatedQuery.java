/*
 * Carries a parse result and its errors together. Validity is read from the error list alone, so a
 * null document with no errors counts as valid.
 */
package com.zenvatra.graphql.validator;

import graphql.GraphQLError;
import graphql.language.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed query, or null when parsing failed, together with all errors found for it.
 */
public class ValidatedQuery {

	private final Document parsedQuery;
	private List<GraphQLError> errors = new ArrayList<>();

	public ValidatedQuery() {
		this(null);
	}

	public ValidatedQuery(Document parsedQuery) {
		this.parsedQuery = parsedQuery;
	}

	public Document getParsedQuery() {
		return parsedQuery;
	}

	/**
	 * Returns this so that several errors can be added in one chain.
	 */
	public ValidatedQuery addError(GraphQLError error) {
		errors.add(error);
		return this;
	}

	public List<GraphQLError> getErrors() {
		return errors;
	}

	/**
	 * Replaces the list outright, so isValid then depends only on the new list.
	 */
	public void setErrors(List<GraphQLError> errors) {
		this.errors = errors;
	}

	public boolean isValid() {
		return errors.isEmpty();
	}
}
