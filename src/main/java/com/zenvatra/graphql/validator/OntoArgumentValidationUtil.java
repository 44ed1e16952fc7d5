package com.zenvatra.graphql.validator;

import graphql.language.Argument;
import graphql.validation.ArgumentValidationUtil;

/**
 * Literal validation of one argument. The message keeps the library's form, "argument 'a.b' with
 * value '...' is not a valid 'T'", which {@link GraphQlValidator} reads back.
 */
public class OntoArgumentValidationUtil extends ArgumentValidationUtil {

	public OntoArgumentValidationUtil(Argument argument) {
		super(argument);
	}
}
