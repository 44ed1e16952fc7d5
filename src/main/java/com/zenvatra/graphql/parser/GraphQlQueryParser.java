/*
 * Turns a GraphQL request, given either as raw text or as an already parsed Document, into a list
 * of Operation models, one for each top-level field of the chosen operation. Text is validated
 * against the GraphQL schema first, while a Document is used as is. The chosen operation's root
 * fields all go through one QueryTraversal, which shares the document's fragments and the caller's
 * variables. That traversal is handed the QueryTraversalControl built in the constructor, which
 * holds the SOML schema, the argument converter and the registered post processors. Errors from
 * all root fields are gathered and thrown together, so a caller gets either every operation or
 * none.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.DefaultArgumentConverter;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.GraphQlValidator;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.graphql.validator.ValidatedQuery;
import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.QueryParser;
import com.zenvatra.models.query.Variables;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.execution.UnknownOperationException;
import graphql.language.Definition;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.schema.GraphQLSchema;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphQlQueryParser implements QueryParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Shared by every parse call; post processors added later through addOperationPostProcessor
     * are registered on this same object, so they affect all later parses.
     */
    private final QueryTraversalControl control;
    private final GraphQlValidator queryValidator;

    public GraphQlQueryParser(GraphQLSchema graphQlSchema, SomlSchema somlSchema) {
        this(graphQlSchema, somlSchema, new DefaultArgumentConverter());
    }

    public GraphQlQueryParser(GraphQLSchema graphQlSchema, SomlSchema somlSchema, ArgumentConverter argumentConverter) {
        queryValidator = new GraphQlValidator(graphQlSchema);
        control = new QueryTraversalControl(somlSchema, graphQlSchema, argumentConverter);

        // Runs after control exists because each discovered processor is registered on it; every
        // OperationPostProcessor implementation that java.util.ServiceLoader finds on the class
        // path is added here.
        loadPostProcessors();
    }

    public ArgumentConverter getArgumentConverter() {
        return control.getArgumentConverter();
    }

    public void addOperationPostProcessor(OperationPostProcessor postProcessor) {
        control.addPostProcessor(postProcessor);
    }

    @Override
    public List<Operation> parse(Object queryInput, String operationName, Variables variables) {
        Document parsedQuery = parseGraphQlQuery(queryInput);

        Optional<OperationDefinition> opDef = getOperation(parsedQuery, operationName);
        // getOperation either returns a definition or throws, so this orElseThrow only fires when
        // the operation's selection set holds no plain Field, for example only fragment spreads or
        // inline fragments.
        List<Field> queryDefinitions = opDef.map(GraphQlQueryParser::getQueries)
                .filter(list -> !list.isEmpty())
                .orElseThrow(notSupportedOperation());

        Map<String, FragmentDefinition> fragments = getFragments(parsedQuery);
        List<Operation> operations = new ArrayList<>(queryDefinitions.size());
        // One traversal serves all root fields, so they resolve against the same variables and
        // fragment map.
        QueryTraversal traversal = new QueryTraversal(control, variables, fragments);
        // opDef is present here, because the orElseThrow above would otherwise have thrown.
        OperationDefinition.Operation operation = opDef.get().getOperation();

        List<GraphQLError> graphQlErrors = new LinkedList<>();
        // Each root field is traversed even after an earlier one failed, so the error list covers
        // the whole request; with three root fields where only the second fails, the first and
        // third are still traversed, but the method throws and returns none of them.
        for (Field queryDefinition : queryDefinitions) {
            try {
                operations.add(traversal.traverse(operation, queryDefinition));
            } catch (InvalidOperationException ioe) {
                graphQlErrors.addAll(ioe.getErrors());
            } catch (RuntimeException re) {
                // Unexpected failures become validation errors without a source location, and
                // their stack trace goes only to the log.
                graphQlErrors.add(new SimpleGraphQlError(re.getMessage(), null, ErrorType.ValidationError));
                LOGGER.warn("Failure during query parsing: ", re);
            }
        }
        if (graphQlErrors.isEmpty()) {
            return operations;
        } else {
            throw new InvalidOperationException("Query parsing error: " + graphQlErrors, graphQlErrors);
        }
    }

    private void loadPostProcessors() {
        ServiceLoader<OperationPostProcessor> sl = ServiceLoader.load(OperationPostProcessor.class);
        for (OperationPostProcessor operationPostProcessor : sl) {
            addOperationPostProcessor(operationPostProcessor);
        }
    }

    private Supplier<UnsupportedOperationException> notSupportedOperation() {
        return () -> new UnsupportedOperationException("This service supports only MUTATION and QUERY operations with at least one operation.");
    }

    /**
     * A Document bypasses GraphQlValidator entirely; only text input is checked against the
     * schema, and a failed check throws with the validator's errors before any operation lookup.
     */
    private Document parseGraphQlQuery(Object queryInput) {
        Objects.requireNonNull(queryInput, "Query data is required argument!");
        if (queryInput instanceof Document) {
            return (Document) queryInput;
        } else if (queryInput instanceof String) {
            ValidatedQuery validatedQuery = queryValidator.validateQuery(queryInput.toString());
            if (!validatedQuery.isValid()) {
                throw new InvalidOperationException("Invalid query: " + validatedQuery.getErrors(), validatedQuery.getErrors());
            }
            return validatedQuery.getParsedQuery();
        } else {
            throw new IllegalArgumentException("Unsupported query type: " + queryInput.getClass());
        }
    }

    /**
     * Picks the first operation definition when no name is given, otherwise the one whose name
     * matches; the Optional is never empty, since a miss throws UnknownOperationException listing
     * the names seen, which is an empty list for a document that holds only fragments.
     */
    private static Optional<OperationDefinition> getOperation(Document parsedQuery, String operationName) {
        List<Definition> definitions = parsedQuery.getDefinitions();
        checkIsOperationNameRequired(operationName, definitions);

        List<String> operationNames = new LinkedList<>();
        for (Definition def : definitions) {
            if (def instanceof OperationDefinition) {
                OperationDefinition operationDefinition = (OperationDefinition) def;
                operationNames.add(operationDefinition.getName());

                if (operationName == null || operationName.isEmpty()) {
                    return Optional.of(operationDefinition);
                } else if (operationName.equals(operationDefinition.getName())) {
                    return Optional.of(operationDefinition);
                }
            }
        }
        throw new UnknownOperationException(String.format("\"operationName\" : \"%s\" does not match any of the defined operations: %s", operationName, operationNames));
    }

    private static void checkIsOperationNameRequired(String operationName, List<Definition> definitions) {
        // An empty name counts as missing, so two or more operations sent with no name, or with an
        // empty one, are rejected before the selection loop in getOperation.
        if (definitions.stream().filter(OperationDefinition.class::isInstance).count() > 1
                && (operationName == null || operationName.isEmpty())) {
            throw new UnknownOperationException("\"operationName\" is required when multiple operations are passed");
        }
    }

    /**
     * Only direct Field selections become root queries; fragment spreads and inline fragments at
     * the top level are dropped, not expanded.
     */
    private static List<Field> getQueries(OperationDefinition operationDefinition) {
        List<Field> queryDefinitions = new LinkedList<>();
        SelectionSet selectionSet = operationDefinition.getSelectionSet();
        for (Selection selection : selectionSet.getSelections()) {
            if (selection instanceof Field) {
                queryDefinitions.add((Field) selection);
            }
        }
        return queryDefinitions;
    }

    private static Map<String, FragmentDefinition> getFragments(Document parsedQuery) {
        // LinkedHashMap keeps document order; when two fragments share a name, the later
        // definition replaces the earlier one.
        Map<String, FragmentDefinition> fragmentDefinitions = new LinkedHashMap<>();
        for (Definition def : parsedQuery.getDefinitions()) {
            if (def instanceof FragmentDefinition) {
                FragmentDefinition fragmentDefinition = (FragmentDefinition) def;
                fragmentDefinitions.put(fragmentDefinition.getName(), fragmentDefinition);
            }
        }
        return fragmentDefinitions;
    }
}
