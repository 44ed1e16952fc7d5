package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.Variables;

import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * QueryTraversalControl presents the control over traversing the query options, transformations, numerous options to
 * control how the traversal should operate.
 * It also manages and configures {@link OperationPostProcessor} to post process {@link Operation} right after
 * traversal of the query happens.
 */
class QueryTraversalControl {
    private final SomlSchema somlSchema;
    private final GraphQLSchema graphQlSchema;
    private final ArgumentConverter argumentConverter;
    private final List<OperationPostProcessor> postProcessors = new ArrayList<>();

    QueryTraversalControl(SomlSchema somlSchema, GraphQLSchema graphQlSchema, ArgumentConverter argumentConverter) {
        this.somlSchema = somlSchema;
        this.graphQlSchema = graphQlSchema;
        this.argumentConverter = argumentConverter;
        addDefaultPostProcessors(somlSchema);
    }

    /**
     * Configures default {@link OperationPostProcessor}on time of construction of the object. Those are used to tune
     * the structure of the traversal.
     *
     * @param somlSchema a needed dependency for some of the default {@link OperationPostProcessor}.
     */
    private void addDefaultPostProcessors(SomlSchema somlSchema) {
        addPostProcessor(new FragmentOptimization(somlSchema));
        addPostProcessor(new LangFilterPreferencePostProcessor(argumentConverter));
        addPostProcessor(new LangStringFetchPostProcessor(somlSchema, argumentConverter));
        addPostProcessor(new WhereFilterSelectionGenerator(somlSchema));
        addPostProcessor(new LangStringOrderPostProcessor(somlSchema, argumentConverter));
        addPostProcessor(new OrderSelectionGenerator(somlSchema));
        addPostProcessor(new LangStringFilterPostProcessor(somlSchema, argumentConverter.getValueConverter()));
        addPostProcessor(new CollapseChangesPostProcessor());
        sortPostProcessors();
    }

    /**
     * Adds a new {@link OperationPostProcessor} to the list of the active ones, performed during the traversal.
     *
     * @param postProcessor the post processor to be added
     */
    void addPostProcessor(OperationPostProcessor postProcessor) {
        postProcessors.add(postProcessor);
        // The list is re-sorted after every add, so postProcess always follows the Order values.
        // List.sort is stable, so processors with equal values keep their insertion order.
        sortPostProcessors();
    }

    void sortPostProcessors() {
        postProcessors.sort(Comparator.comparingInt(extension -> {
            Order order = extension.getClass().getAnnotation(Order.class);
            return order != null ? order.value() : 0;
        }));
    }

    /**
     * Looks up the {@link Shape} from {@link SomlSchema#getObjects()}, falling back to the "Object" shape.
     *
     * @param name of the {@link Shape}
     * @return found {@link Shape}
     */
    Shape getObject(String name) {
        // Lookup uses the short IRI form of name. Unknown names fall back to the "Object" shape,
        // and the result is null if that shape is also absent.
        return somlSchema.getObjects().getOrDefault(somlSchema.getPrefixes().nameToShortIri(name), somlSchema.getObjects().get("Object"));

    }

    SomlSchema getSomlSchema() {
        return somlSchema;
    }

    GraphQLSchema getGraphQlSchema() {
        return graphQlSchema;
    }

    /**
     * Creates a fresh and clean {@link ArgumentReader}. It reads the given {@link Variables} and {@link ArgumentConverter}
     * from the constructors.
     *
     * @param variables that will be read by the {@link ArgumentReader}
     * @return new instance of {@link ArgumentReader}
     */
    ArgumentReader createArgumentReader(Variables variables) {
        // Each call returns a new reader bound to the given variables. QueryTraversal creates one
        // per instance.
        return new ArgumentReader(variables, argumentConverter);
    }

    /**
     * Checks for {@link OperationPostProcessor}s in order to inject new fields, transform existing, collapse changes,
     * deal with scenarios, detected on parsing the query
     *
     * @param operation {@link Operation} instance to be checked for post processing
     */
    void postProcess(Operation operation) {
        // Processors run in sorted order, and each one sees the changes made by the processors
        // before it.
        for (OperationPostProcessor postProcessor : postProcessors) {
            postProcessor.postProcess(operation);
        }
    }

    ArgumentConverter getArgumentConverter() {
        return argumentConverter;
    }

    InputValueConverter getInputValueConverter() {
        return argumentConverter.getValueConverter();
    }
}
