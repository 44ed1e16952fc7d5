/*
 * Builds the root Query object type of the GraphQL schema from a SomlSchema model. build first
 * generates one query field per queryable object shape, then appends one list field per named
 * query, linking each named query to the object whose name is the capitalized query key. The same
 * Query builder is registered on the schema builder after the base fields, and again after the
 * named fields, so the base queries reach the schema even when the model defines no named queries.
 * A named query without a matching object stops the build with
 * SomlUndefinedQueryShapeTargetException.
 */
package com.zenvatra.platform;

import com.zenvatra.models.Configs;
import com.zenvatra.models.Queries;
import com.zenvatra.models.QueryShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.StringManipulation;

import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeReference;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code GraphQlQueryBuilder} creates the GraphQL queries and the corresponding fields. It is
 * used to create the query interface in the schema.
 *
 */
public class GraphQlQueryBuilder implements GraphQlSchemaBuilderExtension {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * The options are not read here; the whole Query type is derived from the model.
     */
    @Override
    public void build(final SomlSchema somlSchema, final GraphQLSchema.Builder schemaBuilder,
            GraphQlSchemaBuilderExtension.Options options) throws SomlUndefinedQueryShapeTargetException {
        populateGraphQlSchemaWithQueryShapes(somlSchema, schemaBuilder);
    }

    private void populateGraphQlSchemaWithQueryShapes(final SomlSchema somlSchema,
            final GraphQLSchema.Builder schemaBuilder) throws SomlUndefinedQueryShapeTargetException {
        // add all queries
        Queries allQueries = somlSchema.getQueries();

        // The named queries are added to the same Query type as the base queries.
        final GraphQLObjectType.Builder queryBuilder = generateBaseGraphQlQueries(somlSchema, schemaBuilder);

        // A null Queries collection skips named queries entirely, and the Query type registered
        // inside generateBaseGraphQlQueries stays as the schema's query root.
        if (null != allQueries) {

            for (final Map.Entry<String, QueryShape> queryEntry : allQueries.entrySet()) {
                final String queryKey = queryEntry.getKey();
                final QueryShape singleQ = queryEntry.getValue();
                // Named queries are matched to objects by capitalizing the key, e.g. key "human"
                // looks up object "Human", so an object whose name starts lowercase is never found
                // this way.
                Shape rootShape = somlSchema.getObjects().get(StringUtils.capitalize(queryKey));
                if (null == rootShape) {
                    throw new SomlUndefinedQueryShapeTargetException(
                            "Query: " + queryKey + " has no target object to associate with.",
                            queryKey);
                }
                // Records the resolved object on the model's own QueryShape, so building the
                // schema also changes the SomlSchema.
                singleQ.setRootShape(rootShape);
                final String rootId = StringManipulation.replaceColonWithUnderscore(rootShape.getId());

                // The field type is a nullable list of a reference to the root object's id, so
                // createFieldDefinitionBuilder adds lang, id, where, order, limit and offset
                // arguments to it.
                queryBuilder.field(createFieldDefinitionBuilder(queryKey,
                        new GraphQLList(new GraphQLTypeReference(rootId)), rootId));
            }

            // The built type is used only for trace logging; the schema builder receives the Query
            // builder itself.
            final GraphQLObjectType query = queryBuilder.build();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(query.toString());
            }
            // Registers the same builder again, now holding both the base and the named query
            // fields.
            schemaBuilder.query(queryBuilder);
        }
    }

    /**
     * Populate root query object in the graphQl Schema with the base queries. This will use
     * <code>somlSchema</code> to generate one query for each queryable object.
     *
     * @param somlSchema
     * @param schemaBuilder
     */
    private GraphQLObjectType.Builder generateBaseGraphQlQueries(final SomlSchema somlSchema,
            final GraphQLSchema.Builder schemaBuilder) {
        LOGGER.info("Generating base queries.");

        GraphQLObjectType.Builder queryBuilder =
                GraphQLObjectType.newObject().name("Query");
        queryBuilder.description("Root queries");

        // The shape named "Object" gets a query field with no role directive, and it is added
        // before the per-shape loop.
        queryBuilder.field(createQueryFieldDefinition(somlSchema.getObjects().get("Object"), false));

        // Each shape in the loop gets a field with read-role directives unless it is synthetic or
        // its id is in the not-queryable set.
        for (final Shape singleShape : somlSchema.getObjects().values()) {
            // skip synthetic and not queryable shapes
            if (singleShape.isSynthetic() || GraphQlTypeUtil.getNotQueryableTypes().contains(singleShape.getId())) {
                continue;
            }
            queryBuilder.field(createQueryFieldDefinition(singleShape, true));
        }

        // This registration matters because populateGraphQlSchemaWithQueryShapes registers the
        // builder again only when named queries exist.
        schemaBuilder.query(queryBuilder);
        return queryBuilder;
    }

    /**
     * Generate the query definition for an object. The query will have a by id clause, order by
     * clause, where clause, limit / offset and lang parameters.
     *
     * @param shape
     *
     * @return The graphQl query field for the object.
     */
    private GraphQLFieldDefinition createQueryFieldDefinition(final Shape shape, final boolean addRoles) {
        String refName = StringManipulation.replaceColonWithUnderscore(shape.getId());

        // Query naming comes from the Configs of the schema that owns the shape, reached through
        // two levels of getContainedIn; getQueryName receives the uncapitalized type name.
        final Configs config = shape.getContainedIn().getContainedIn().getConfig();
        GraphQLFieldDefinition.Builder fieldBuilder;
        fieldBuilder = GraphQLFieldDefinition.newFieldDefinition()
                .name(config.getQueryName(StringUtils.uncapitalize(refName)))
                .description("Query for " + refName)
                .argument(GraphQlFieldArgumentBuilder.id()) //
                .argument(GraphQlFieldArgumentBuilder.order(refName)) //
                .argument(GraphQlFieldArgumentBuilder.where(refName)) //
                .argument(GraphQlFieldArgumentBuilder.limit()) //
                .argument(GraphQlFieldArgumentBuilder.offset()) //
                .argument(GraphQlFieldArgumentBuilder.lang()) //
                .type(GraphQlTypeUtil.newNonNullList(refName));

        // A hasRole directive is attached only when roles are requested and the shape has read
        // restrictions; otherwise the field has no directive.
        if(addRoles)  {
            GraphQlRbac.addQueryRoles(fieldBuilder::withDirective, shape);
        }

        return fieldBuilder.build();
    }

    /**
     * The declared field type is fieldType as passed, with any non-null wrapper kept; the
     * unwrapping below only decides which arguments are added.
     */
    private GraphQLFieldDefinition.Builder createFieldDefinitionBuilder(String fieldName,
            GraphQLOutputType fieldType, String rootObjName) {
        fieldName = StringManipulation.replaceColonWithUnderscore(fieldName);

        final GraphQLFieldDefinition.Builder builder =
                GraphQLFieldDefinition.newFieldDefinition().name(fieldName).type(fieldType);

        if (fieldType instanceof GraphQLNonNull) {
            fieldType = (GraphQLOutputType) ((GraphQLNonNull) fieldType).getWrappedType();
        }

        // The order argument gets rootObjName only when the root type is a type reference;
        // otherwise it gets an empty name.
        String orderingReferenceName = "";
        if (GraphQlTypeUtil.extractRootType(fieldType) instanceof GraphQLTypeReference) {
            orderingReferenceName = rootObjName;
            builder.argument(GraphQlFieldArgumentBuilder.lang());
        }

        // Only list types get filter and paging arguments, and where is keyed by the root type
        // name, e.g. a list of reference X gets where(X).
        if (fieldType instanceof GraphQLList) {
            builder.argument(GraphQlFieldArgumentBuilder.id())
                    .argument(GraphQlFieldArgumentBuilder
                            .where(GraphQlTypeUtil.extractRootType(fieldType).getName()))
                    .argument(GraphQlFieldArgumentBuilder.order(orderingReferenceName))
                    .argument(GraphQlFieldArgumentBuilder.limit())
                    .argument(GraphQlFieldArgumentBuilder.offset());
        }

        return builder;
    }
}
