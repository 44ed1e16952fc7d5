/*
 * Contract for turning one GraphQL schema into another, with init receiving the schema builder
 * extensions.
 */
package com.zenvatra.platform.transformer;

import com.zenvatra.platform.GraphQlSchemaBuilderExtension;

import graphql.schema.GraphQLSchema;

import java.util.List;

public interface GraphQlSchemaTransformer {
    GraphQLSchema transform(GraphQLSchema existingSchema);

    void init(List<GraphQlSchemaBuilderExtension> builders);
}
