/*
 * A GraphQLError whose message is built once at construction from a severity prefix, the
 * capitalized text and an optional query path. Equality and hashCode use the message alone, so
 * errors with the same text but different locations count as equal, which lets a set keep just one
 * of them. The factory methods turn either graphql-java or model source locations into a
 * validation error with at most one location.
 */
package com.zenvatra.graphql.validator;

import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.extensions.Severity;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;
import graphql.validation.ValidationError;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SimpleGraphQlError implements GraphQLError {

	private final String message;
	private final List<SourceLocation> locations;
	private final transient ErrorClassification errorClassification;

	public SimpleGraphQlError(String message, List<SourceLocation> locations,
			ErrorClassification errorClassification) {
		// A null query path adds no path suffix, and the severity defaults to ERROR through the
		// four-argument constructor.
		this(message, locations, errorClassification, (List<String>) null);
	}

	public SimpleGraphQlError(ValidationError error) {
		this(error.getDescription(), error.getLocations(), error.getErrorType(), error.getQueryPath());
	}

	public SimpleGraphQlError(Severity severity, String message, List<SourceLocation> locations,
			ErrorClassification errorClassification, List<String> queryPath) {
		// For "field x unknown" with path [person, name] the message is the severity text, ": ",
		// then "Field x unknown @ 'person/name'"; the prefix is not added again if the built
		// message already starts with it.
		this.message = StringUtils.prependIfMissing(mkMessage(message, queryPath), "" + severity + ": ");
		this.locations = locations;
		this.errorClassification = errorClassification;
	}

	public SimpleGraphQlError(String message, List<SourceLocation> locations,
			ErrorClassification errorClassification, List<String> queryPath) {
		this(Severity.ERROR, message, locations, errorClassification, queryPath);
	}

	private String mkMessage(String msg, List<String> queryPath) {
		return StringUtils.capitalize(msg) + toPath(queryPath);
	}

	/**
	 * Creates a new simple error with the specified location and message.
	 *
	 * @param sourceLocation
	 *            the source location
	 * @param message
	 *            the error description
	 * @return new instance of SimpleGraphQlError that has the type ErrorType.ValidationError
	 */
	public static SimpleGraphQlError newValidationError(SourceLocation sourceLocation, String message) {
		// A null location gives an empty list, not a null one.
		return new SimpleGraphQlError(message,
				sourceLocation == null ? Collections.emptyList() : Collections.singletonList(sourceLocation),
				ErrorType.ValidationError);
	}

	public static SimpleGraphQlError newValidationError(
			com.zenvatra.models.query.SourceLocation sourceLocation, String message) {
		return newValidationError(
				sourceLocation == null ? null
						: new SourceLocation(sourceLocation.getLine(), sourceLocation.getColumn()),
				message);
	}

	public static SimpleGraphQlError newValidationErrorMessage(
			com.zenvatra.models.query.SourceLocation sourceLocation, String messageTemplate, Object... args) {
		return newValidationError(
				sourceLocation == null ? null
						: new SourceLocation(sourceLocation.getLine(), sourceLocation.getColumn()),
				ErrorMessages.get(messageTemplate, args));
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public List<SourceLocation> getLocations() {
		return locations;
	}

	@Override
	public ErrorClassification getErrorType() {
		return errorClassification;
	}

	/**
	 * Joins the segments with '/', so [a, b] becomes " @ 'a/b'"; a null path adds nothing.
	 */
	private String toPath(List<String> queryPath) {
		if (queryPath == null) {
			return "";
		}
		return String.format(" @ '%s'", String.join("/", queryPath));
	}

	@Override
	public String toString() {
		return toSpecification().toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getMessage());
	}

	@Override
	public boolean equals(Object error) {
		if (!(error instanceof SimpleGraphQlError)) {
			return false;
		}
		return ((SimpleGraphQlError) error).getMessage().equals(this.getMessage());
	}


}
