/*
 * Signals a schema that fails validation, optionally carrying the validation report or an
 * underlying cause.
 */
package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;

public class InvalidSchemaException extends ValidatingException {

	public InvalidSchemaException(String message) {
		super(message);
	}

	public InvalidSchemaException(String message, OperationResponse validationReport) {
		super(message, validationReport);
	}

	public InvalidSchemaException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Builds the message from the errors.property.not.found template, filling in the property name
	 * and then the type id.
	 */
	public static InvalidSchemaException propertyNotFound(String propertyName, String typeId) {
		return new InvalidSchemaException(ErrorMessages.get("errors.property.not.found", propertyName, typeId));
	}
}
