/*
 * Checks the literal fields of object-valued arguments against the schema's input types during
 * graphql-java document validation and reports each mismatch as a WrongType error. checkArgument
 * splits a list literal into its elements. checkArgumentValue resolves the declared type of each
 * object field and asks OntoArgumentValidationUtil whether the literal fits.
 * createValidationMessage and extractFieldTypeName then build the error text. Values that are not
 * object literals, and arguments that the context cannot match to a schema argument, pass without
 * errors.
 */
package com.zenvatra.graphql.validator;

import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.Value;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;
import graphql.validation.AbstractRule;
import graphql.validation.ValidationContext;
import graphql.validation.ValidationErrorCollector;
import graphql.validation.ValidationErrorType;

import java.util.Optional;

public class AllArgumentsOfCorrectType extends AbstractRule {

    private static final String MUTLIVALUE_INPUT_SUFFIX = "_Multi_Value_Input";

    public AllArgumentsOfCorrectType(ValidationContext validationContext, ValidationErrorCollector validationErrorCollector) {
        super(validationContext, validationErrorCollector);
    }

    @Override
    public void checkArgument(Argument argument) {
        // The schema argument comes from the validation context's current position, so it is null
        // when the schema does not know the argument, and checkArgumentValue then does nothing.
        GraphQLArgument fieldArgument = getValidationContext().getArgument();
        Value argVal = argument.getValue();
        // Only one list level is split: in [{a: 1}, {a: 2}] each object is checked on its own, but
        // a list nested inside is not an ObjectValue and is skipped.
        if (argVal instanceof ArrayValue) {
            for (Value singleValue : ((ArrayValue) argVal).getValues()) {
                checkArgumentValue(argument, fieldArgument, singleValue);
            }
        } else {
            checkArgumentValue(argument, fieldArgument, argVal);
        }
    }

    private void checkArgumentValue(Argument argument, GraphQLArgument fieldArgument, Value argVal) {
        if (null == fieldArgument || !(argVal instanceof ObjectValue)) {
            return;
        }
        for (ObjectField argumentField : ((ObjectValue) argVal).getObjectFields()) {
            OntoArgumentValidationUtil validationUtil = new OntoArgumentValidationUtil(argument);

            GraphQLType inputType = fieldArgument.getType();
            String fieldName = argumentField.getName();

            // if the input type is non-null or a list, we need to go down to the input object type
            while (GraphQLTypeUtil.isNonNull(inputType) || GraphQLTypeUtil.isList(inputType)) {
                inputType = GraphQLTypeUtil.unwrapOne(inputType);
            }

            if (inputType instanceof GraphQLInputObjectType) {
                // but if the criteria fields do not match the input object type fields, we skip validation
                GraphQLInputObjectField inputObjectField = ((GraphQLInputObjectType) inputType).getField(fieldName);
                // An unknown field name ends the whole method rather than this iteration, so later
                // fields of the same object literal go unchecked.
                if (null == inputObjectField) {
                    return;
                }
                inputType = ((GraphQLInputObjectType) inputType).getField(fieldName).getType();
            }

            if (!validationUtil.isValidLiteralValue(argumentField.getValue(), inputType, getValidationContext().getSchema())) {
                String errorMessage = createValidationMessage(argument, argumentField,
                        validationUtil, inputType);
                // The error points at the offending field's value, not at the argument.
                addError(ValidationErrorType.WrongType, argumentField.getValue().getSourceLocation(), errorMessage);
            }

        }
    }

    private String createValidationMessage(Argument argument, ObjectField argumentField,
                                           OntoArgumentValidationUtil validationUtil, GraphQLType inputType) {
        String errorMessage;

        // field validation
        Optional<String> typeName = extractFieldTypeName(inputType);
        if (typeName.isPresent()) {
            errorMessage = String.format("argument '%s.%s' with value '%s' is not a valid '%s'",
                    argument.getName(),
                    argumentField.getName(),
                    argumentField.getValue(),
                    typeName.get());
        } else {
            // argument validation
            String fieldName = argumentField.getName();
            // The field name plus '.' is inserted just after the first '.' of the util's message;
            // with no '.' indexOf gives -1, so the insert lands at index 0 and the field name
            // leads the message.
            errorMessage = validationUtil.getMessage();
            // prepend field name to the error message
            errorMessage = new StringBuilder(errorMessage)
                    .insert(errorMessage.indexOf('.') + 1, fieldName + ".").toString();
        }

        return errorMessage;
    }

    /**
     * Wrappers are stripped only while their string form contains MUTLIVALUE_INPUT_SUFFIX, so
     * other non-null or list types stay wrapped and return their string form. Scalars and enums
     * give their name, and an input object with a value field gives that field's type text. An
     * input object without a value field gives empty, which makes createValidationMessage fall
     * back to the util's message.
     */
    private Optional<String> extractFieldTypeName(GraphQLType inputType) {
        while ((GraphQLTypeUtil.isNonNull(inputType) || GraphQLTypeUtil.isList(inputType))
                && (null == inputType.toString() || inputType.toString().contains(MUTLIVALUE_INPUT_SUFFIX))) {
            inputType = GraphQLTypeUtil.unwrapOne(inputType);
        }

        if (inputType instanceof GraphQLScalarType || inputType instanceof GraphQLEnumType) {
            return Optional.of(inputType.getName());
        }
        if (!(inputType instanceof GraphQLInputObjectType)) {
            return Optional.of(inputType.toString());
        }

        if (((GraphQLInputObjectType) inputType).getField("value") != null) {
            // an input object with a "value" field is reported by the type of that field
            return Optional.of(((GraphQLInputObjectType) inputType).getFieldDefinition("value").getType().toString());
        }
        return Optional.empty();
    }
}
