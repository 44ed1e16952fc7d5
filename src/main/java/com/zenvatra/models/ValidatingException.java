package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;

/**
 * A failed validation. When no report is given, the report holds the message as its only error.
 */
public class ValidatingException extends RuntimeException {

	private final OperationResponse validationReport;

	public ValidatingException(String message) {
		this(message, new OperationResponse().addError(message));
	}

	public ValidatingException(String message, OperationResponse validationReport) {
		super(message);
		this.validationReport = validationReport;
	}

	public ValidatingException(String message, Throwable cause) {
		super(message, cause);
		this.validationReport = new OperationResponse().addError(message);
	}

	public OperationResponse getValidationReport() {
		return validationReport;
	}
}
