/*
 * Holds what an argument parser needs for one field: field name, operation type, containing shape,
 * arguments, converter, metadata, GraphQL schema and variables. The shorter constructors chain to
 * the full one, filling in an empty map for metadata and null for the schema. changeTypeTo copies
 * the context onto another shape, and parseNestedArgument uses that copy to run the same converter
 * on a nested value.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import graphql.schema.GraphQLSchema;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class ArgumentParserContext {
    private final String fieldName;
    private final OperationType operationType;
    private final Shape containingType;
    private final Arguments arguments;
    private final ArgumentConverter argumentConverter;
    private final Map<String, Object> metadata;
    /**
     * Null when built through either shorter constructor, so callers of getSchema must allow for
     * null.
     */
    private final GraphQLSchema schema;
    private final Variables variables;

    public ArgumentParserContext(String fieldName, OperationType operationType, Shape containingType,
                                 Arguments arguments, ArgumentConverter argumentConverter, Variables variables) {
        this(fieldName, operationType, containingType, arguments, argumentConverter, Collections.emptyMap(),
                variables);
    }

    public ArgumentParserContext(String fieldName, OperationType operationType, Shape containingType,
                                 Arguments arguments, ArgumentConverter argumentConverter, Map<String, Object> metadata,
                                 Variables variables) {
        this(fieldName, operationType, containingType, arguments, argumentConverter, metadata, null, variables);
    }

    public ArgumentParserContext(String fieldName, OperationType operationType, Shape containingType,
                                 Arguments arguments, ArgumentConverter argumentConverter, Map<String, Object> metadata,
                                 GraphQLSchema schema, Variables variables) {
        this.fieldName = fieldName;
        this.operationType = operationType;
        this.containingType = containingType;
        this.arguments = arguments;
        this.argumentConverter = argumentConverter;
        this.metadata = metadata;
        this.schema = schema;
        this.variables = variables;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Shape getContainingType() {
        return containingType;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public GraphQLSchema getSchema() {
        return schema;
    }

    public ArgumentConverter getArgumentConverter() {
        return argumentConverter;
    }

    /**
     * Without a containing type there is no property. A field literally called "name" on a shape
     * with a non-null name is looked up by the shape's name. Any other field name is turned into a
     * short IRI using the prefixes of the schema two containers above the shape.
     */
    public Optional<PropertyShape> getPropertyShape() {
        if (containingType == null) {
            return Optional.empty();
        } else if ("name".equals(fieldName) && containingType.getName() != null) {
            return containingType.getProperty(containingType.getName());
        } else {
            String fieldIri = containingType.getContainedIn().getContainedIn().getPrefixes().toShortIri(fieldName);
            return containingType.getProperty(fieldIri);
        }
    }

    /**
     * The new context keeps the same arguments, metadata and variables references; only the
     * containing shape differs.
     */
    public ArgumentParserContext changeTypeTo(Shape shape) {
        return new ArgumentParserContext(getFieldName(), getOperationType(),
                shape, getArguments(), argumentConverter, getMetadata(), getSchema(), variables);
    }

    /**
     * A null value gives null without calling the converter. The result is cast without a check to
     * whatever type the caller expects, so a mismatch only fails at the caller.
     */
    public <E> E parseNestedArgument(Shape shape, String argumentName, Object value) {
        if (value == null) {
            return null;
        }
        return (E) argumentConverter.convert(argumentName, value, changeTypeTo(shape));
    }

    public Variables getVariables() {
        return variables;
    }
}
