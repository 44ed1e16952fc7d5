/*
 * Rebuilds a GraphQL schema from six overridable hooks, each handed the original schema. By
 * default every hook returns the matching part unchanged, so a subclass overrides only the parts
 * it alters. transform assembles the hook results into a new builder and builds it, and init does
 * nothing for transformers that need no builder callbacks.
 */
package com.zenvatra.platform.transformer;

import com.zenvatra.platform.GraphQlSchemaBuilderExtension;

import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractGraphQlSchemaTransformer implements GraphQlSchemaTransformer {

    @Override
    public GraphQLSchema transform(GraphQLSchema existingSchema) {
        // Every hook reads the same existingSchema and never another hook's output, so overriding
        // one hook does not change what the others see; directives go into a set, so equal entries
        // collapse to one.
        GraphQLSchema.Builder schemaBuilder = new GraphQLSchema.Builder()
                .query(getQueryType(existingSchema))
                .mutation(getMutationType(existingSchema))
                .subscription(getSubscriptionType(existingSchema))
                .codeRegistry(getCodeRegistry(existingSchema))
                .additionalDirectives(getDirectives(existingSchema).stream().collect(Collectors.toSet()))
                .additionalTypes(getAdditionalTypes(existingSchema));
        return schemaBuilder.build();
    }

    @Override
    public void init(List<GraphQlSchemaBuilderExtension> builders) {
    }

    protected Set<GraphQLType> getAdditionalTypes(GraphQLSchema existingSchema) {
        return existingSchema.getAdditionalTypes();
    }

    protected List<GraphQLDirective> getDirectives(GraphQLSchema existingSchema) {
        return existingSchema.getDirectives();
    }

    protected GraphQLCodeRegistry getCodeRegistry(GraphQLSchema existingSchema) {
        return existingSchema.getCodeRegistry();
    }

    protected GraphQLObjectType getSubscriptionType(GraphQLSchema existingSchema) {
        return existingSchema.getSubscriptionType();
    }

    protected GraphQLObjectType getMutationType(GraphQLSchema existingSchema) {
        return existingSchema.getMutationType();
    }

    protected GraphQLObjectType getQueryType(GraphQLSchema existingSchema) {
        return existingSchema.getQueryType();
    }

}
