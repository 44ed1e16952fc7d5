/*
 * Checks only the argument values of a document against the schema with a single graphql-java rule
 * and returns its errors.
 */
package com.zenvatra.graphql.validator;

import graphql.language.Document;
import graphql.schema.GraphQLSchema;
import graphql.validation.LanguageTraversal;
import graphql.validation.RulesVisitor;
import graphql.validation.ValidationContext;
import graphql.validation.ValidationError;
import graphql.validation.ValidationErrorCollector;

import java.util.Collections;
import java.util.List;

/**
 * Runs only the {@link AllArgumentsOfCorrectType} rule over a document.
 */
public class ArgumentsValidator {

	public List<ValidationError> validateDocument(GraphQLSchema schema, Document document) {
		// A new context and collector on each call keep errors of one document out of the next;
		// the instance holds no state.
		ValidationContext validationContext = new ValidationContext(schema, document);
		ValidationErrorCollector errorCollector = new ValidationErrorCollector();
		// RulesVisitor hands every node reached by the traversal to the one rule, which reports
		// into the collector.
		new LanguageTraversal().traverse(document, new RulesVisitor(validationContext,
				Collections.singletonList(new AllArgumentsOfCorrectType(validationContext, errorCollector))));
		return errorCollector.getErrors();
	}
}
