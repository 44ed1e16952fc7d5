/*
 * Parses a GraphQL query string and collects its syntax and schema errors as SimpleGraphQlError
 * instances in a ValidatedQuery. Any parse failure goes to onSyntaxError, and no schema validation
 * runs. Otherwise graphql-java's Validator runs first and some of its messages are filtered out.
 * ArgumentsValidator runs after that filter, so none of its errors are dropped. Every
 * ValidationError passes through wrapError, which rewrites wrong-type argument messages to show
 * the literal as written. To do this it walks the parsed document with ArgumentSelector and uses
 * computeValueEnd to find where the value ends in the message.
 */
package com.zenvatra.graphql.validator;

import com.zenvatra.graphql.parser.ArgumentCollector;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.NodeTraverser;
import graphql.language.NodeVisitorStub;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.SourceLocation;
import graphql.language.StringValue;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;
import graphql.schema.GraphQLSchema;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;
import graphql.validation.ValidationError;
import graphql.validation.ValidationErrorType;
import graphql.validation.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class GraphQlValidator {

	private static final List<SourceLocation> DEFAULT_LOCATION = Collections.singletonList(new SourceLocation(0, 0));

	private GraphQLSchema schema;
	private Validator validator;
	private ArgumentsValidator argumentsValidator;
	private Parser parser;

	public GraphQlValidator(GraphQLSchema schema) {
		this.schema = schema;
		validator = new Validator();
		argumentsValidator = new ArgumentsValidator();
		parser = new Parser();
	}

	/**
	 * Validates the query against the schema.
	 * 
	 * If the query is syntactically incorrect, then the parsed query will be empty and the errors will contain only the
	 * syntax errors. Otherwise the errors will contain both - syntactic and semantic errors.
	 * 
	 * @param query
	 *            the query to validate
	 * @return the parsed and validated query that contains all syntactic and semantic errors.
	 */
	public ValidatedQuery validateQuery(String query) {
		ValidatedQuery result;
		// Any exception from parsing, not only InvalidSyntaxException, becomes a single error
		// through onSyntaxError.
		try {
			result = new ValidatedQuery(parser.parseDocument(query));
		} catch (Exception exc) {
			return onSyntaxError(exc);
		}

		// Validate the query against the schema
		validator.validateDocument(schema, result.getParsedQuery()).stream().map(wrapError(result.getParsedQuery()))
				.forEach(result::addError);

		// Remove false error marked as errors
		result.getErrors().removeIf(
				error -> error.getMessage().matches(".*\\[.*\\].*") && error.getMessage().contains("is not a valid"));

		// Validate the arguments of the query
		argumentsValidator.validateDocument(schema, result.getParsedQuery()).stream()
				.map(wrapError(result.getParsedQuery())).forEach(result::addError);

		// Remove any duplicated errors by message
		Set<GraphQLError> deduplicatedErrors = new LinkedHashSet<>(result.getErrors());
		// The LinkedHashSet keeps first-seen order, and since SimpleGraphQlError compares by
		// message it keeps one error per message text, across both validators.
		result.setErrors(new LinkedList<>(deduplicatedErrors));
		return result;
	}

	/**
	 * Only descriptions that start with "argument" go to simplifyErrorMessage; all others are
	 * wrapped unchanged.
	 */
	private Function<ValidationError, SimpleGraphQlError> wrapError(Document parsedQuery) {
		return error -> {
			// If the error is about wrong types in an argument, then simplify the error message
			if (error.getDescription().startsWith("argument")) {
				return simplifyErrorMessage(error, parsedQuery);
			}
			return new SimpleGraphQlError(error);
		};
	}

	private SimpleGraphQlError simplifyErrorMessage(ValidationError error, Document parsedQuery) {
		// The quote positions assume a description like argument 'filter.age' with value '<node>'
		// is not a valid 'Int'. The first two quotes bound the dotted argument path and the third
		// opens the value, and computeValueEnd gives the quote that closes it. Other error types
		// fall through to a plain wrap.
		if (error.getValidationErrorType() == ValidationErrorType.WrongType) {
			String description = error.getDescription();
			// Replace the argument value with a spec-compliant value
			int argNameStart = description.indexOf('\'');
			int argNameEnd = description.indexOf('\'', argNameStart + 1);
			int valueStart = description.indexOf('\'', argNameEnd + 1);
			int valueEnd = computeValueEnd(description, valueStart);
			final String argument = description.substring(argNameStart + 1, argNameEnd);
			final String[] argPath = argument.split("\\.");
			List<String> queryPath = error.getQueryPath();
			// Find the node path to the argument in the parsedQuery
			ArgumentSelector argumentSelector = new ArgumentSelector(queryPath, Arrays.asList(argPath));
			new NodeTraverser().preOrder(argumentSelector, parsedQuery);
			// valuePath stays null when the traversal never reached the last name of argPath under
			// the query path, and the original description is then kept.
			List<Object> valuePath = argumentSelector.valuePath;
			if (valuePath != null) {
				StringBuilder builder = new StringBuilder(description);
				String value;
				if (!valuePath.isEmpty()) {
					// The first entry is the outermost literal because the traversal is pre-order,
					// and turning '=' into ': ' makes map-style text such as {age=1} read {age:
					// 1}.
					value = Objects.toString(valuePath.get(0)).replace("=", ": ");
				} else {
					// An empty list means the path matched but no literal of the handled kinds was
					// visited afterwards.
					value = "null";
				}
				// Only the characters between the value's quotes are replaced, so a string literal
				// x gives with value '"x"'.
				String newMessage = builder.replace(valueStart + 1, valueEnd, value).toString();
				return new SimpleGraphQlError(newMessage, error.getLocations(), error.getErrorType(),
						error.getQueryPath());
			}
		}
		return new SimpleGraphQlError(error);
	}

	/**
	 * Traverses a document and collects the values found at the argument path under the given query path.
	 */
	private static class ArgumentSelector extends NodeVisitorStub {

		/**
		 * Field names still to match, taken from the front by visitField in traversal order, each
		 * one used once.
		 */
		private final Deque<String> queryPath;
		/**
		 * Argument and object-field names matched only after queryPath is empty; consuming the
		 * last one creates valuePath.
		 */
		private final Deque<String> argPath;
		/**
		 * Null until the full argument path matches; after that each visited literal is appended
		 * in pre-order.
		 */
		private List<Object> valuePath;

		private ArgumentSelector(List<String> queryPath, List<String> argPath) {
			this.queryPath = new LinkedList<>(queryPath);
			this.argPath = new LinkedList<>(argPath);
		}

		@Override
		public TraversalControl visitArrayValue(ArrayValue node, TraverserContext<Node> context) {

			// Arrays and objects are collected whole, with strings quoted, and traversal still
			// descends, so their inner literals are appended after them.
			if (valuePath != null) {
				ArgumentCollector argumentCollector = new ArgumentCollector(Collections.emptyMap(),
						this::stringWrap);
				node.accept(null, argumentCollector);
				valuePath.add(argumentCollector.getValue());
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitBooleanValue(BooleanValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				valuePath.add(node.isValue());
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitEnumValue(EnumValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				valuePath.add(node.getName());
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitFloatValue(FloatValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				valuePath.add(node.getValue());
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitIntValue(IntValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				valuePath.add(node.getValue());
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitObjectField(ObjectField node, TraverserContext<Node> context) {
			return onArgumentNode(node.getName());
		}

		@Override
		public TraversalControl visitObjectValue(ObjectValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				ArgumentCollector argumentCollector = new ArgumentCollector(Collections.emptyMap(),
						this::stringWrap);
				node.accept(null, argumentCollector);
				valuePath.add(argumentCollector.getValue());
			}
			return TraversalControl.CONTINUE;
		}

		/**
		 * Quotes strings so string literals show as "x" in messages, while enum names are added
		 * bare.
		 */
		private Object stringWrap(Object val) {
			if (val instanceof String) {
				return "\"" + val + "\"";
			}
			return val;
		}

		@Override
		public TraversalControl visitStringValue(StringValue node, TraverserContext<Node> context) {
			if (valuePath != null) {
				valuePath.add(stringWrap(node.getValue()));
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitArgument(Argument node, TraverserContext<Node> context) {
			return onArgumentNode(node.getName());
		}

		/**
		 * Once argPath is empty, QUIT stops the traversal at the next argument or object field, so
		 * later arguments are not collected. With query path [person] and arg path [filter, age],
		 * the person field, then the filter argument, then its age field must match in that order.
		 */
		private TraversalControl onArgumentNode(String name) {
			if (argPath.isEmpty()) {
				return TraversalControl.QUIT;
			}
			if (queryPath.isEmpty() && name.equals(argPath.peek())) {
				argPath.removeFirst();
				if (argPath.isEmpty()) {
					valuePath = new LinkedList<>();
				}
			}
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitField(Field node, TraverserContext<Node> context) {
			if (queryPath.isEmpty()) {
				return TraversalControl.CONTINUE;
			}
			if (node.getName().equals(queryPath.peek())) {
				queryPath.removeFirst();
			}
			return TraversalControl.CONTINUE;
		}
	}

	/**
	 * Returns the index just before the first of three phrases found after the value, which is the
	 * value's closing quote. If none is found, the last quote in the description is used.
	 */
	private int computeValueEnd(String description, int valueStart) {
		int valueEnd = description.indexOf(" contains a field", valueStart);
		if (valueEnd > 0) {
			return valueEnd - 1;
		}
		valueEnd = description.indexOf(" is missing required fields", valueStart);
		if (valueEnd > 0) {
			return valueEnd - 1;
		}
		valueEnd = description.indexOf(" is not a valid", valueStart);
		if (valueEnd > 0) {
			return valueEnd - 1;
		}

		return description.lastIndexOf('\'');
	}

	/**
	 * Converts a syntax (or another) exception to validation errors.
	 * 
	 * @param exc
	 *            a syntax exception
	 * @return the new wrapping instance
	 */
	private ValidatedQuery onSyntaxError(Exception exc) {
		GraphQLError err;
		// Syntax exceptions are wrapped first, then exceptions that already are GraphQL errors are
		// used as they are.
		if (exc instanceof InvalidSyntaxException) {
			err = new InvalidSyntaxError((InvalidSyntaxException) exc);
		} else if (exc instanceof GraphQLError) {
			err = (GraphQLError) exc;
		} else {
			// Any other exception keeps only its message and gets DEFAULT_LOCATION.
			err = new SimpleGraphQlError(exc.getMessage(), DEFAULT_LOCATION, ErrorType.ValidationError);
		}
		return new ValidatedQuery().addError(err);
	}

	private static class InvalidSyntaxError implements GraphQLError {
		private final InvalidSyntaxException ise;

		InvalidSyntaxError(InvalidSyntaxException ise) {
			this.ise = ise;
		}

		@Override
		public String getMessage() {
			return ise.getMessage();
		}

		@Override
		public List<SourceLocation> getLocations() {
			// Null rather than an empty list when the exception has no location.
			return ise.getLocation() == null ? null : Collections.singletonList(ise.getLocation());
		}

		@Override
		public ErrorClassification getErrorType() {
			return ErrorType.InvalidSyntax;
		}

		@Override
		public String toString() {
			return toSpecification().toString();
		}
	}
}
