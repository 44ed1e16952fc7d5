/*
 * Extends a GraphQL schema with key, extends and external directives, an _Any scalar, an _Entity
 * union and an _entities query field. init registers callbacks on each GraphQlTypeBuilder so that
 * object types, interfaces and fields get these directives as they are built from shapes.
 * transform then reads the key directives back to pick the union members. The query field refers
 * to _Entity by name, and the code registry resolves each entity object to the schema type of the
 * same name.
 */
package com.zenvatra.platform.transformer;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.platform.GraphQlSchemaBuilderExtension;
import com.zenvatra.platform.GraphQlTypeBuilder;
import com.zenvatra.platform.GraphQlTypeUtil;
import com.zenvatra.platform.OntoGraphQlSchemaPrinter;
import com.zenvatra.platform.Utils;

import graphql.introspection.Introspection;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInterfaceType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeReference;
import graphql.schema.GraphQLUnionType;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

public class ApolloGraphQlSchemaTransformer extends AbstractGraphQlSchemaTransformer {

    private static final String KEY = "key";
    private static final String EXTEND = "extends";
    private static final String EXTERNAL = "external";
    private static final String ENTITY_TYPE = "_Entity";
    private static final String ANY = "_Any";

    public static final String ENTITIES_PROP = "_entities";
    private static final String ENTITIES_PROP_KEY = "representations";

    private static final String ID = "id";

    @Override
    public void init(List<GraphQlSchemaBuilderExtension> builders) {
        // Extensions that are not GraphQlTypeBuilder instances are skipped; each method reference
        // binds to the addFederationDirectives overload whose parameters match that hook.
        builders.stream()
                .filter(GraphQlTypeBuilder.class::isInstance)
                .map(GraphQlTypeBuilder.class::cast)
                .forEach(builder -> {
                    builder.onObjectTypeCreate(this::addFederationDirectives);
                    builder.onInterfaceTypeCreate(this::addFederationDirectives);
                    builder.onFieldCreate(this::addFederationDirectives);
                });

        OntoGraphQlSchemaPrinter.registerDefaultDirective(KEY);
        OntoGraphQlSchemaPrinter.registerDefaultDirective(EXTERNAL);
        OntoGraphQlSchemaPrinter.registerDefaultDirective(EXTEND);
    }

    @Override
    protected Set<GraphQLType> getAdditionalTypes(GraphQLSchema existingSchema) {
        // The result starts as a mutable copy of the existing additional types, so the new scalar
        // and union are added without touching the original schema's set.
        Set<GraphQLType> types = new HashSet<>(existingSchema.getAdditionalTypes());

        GraphQLScalarType anyType = GraphQLScalarType.newScalar()
                .name(ANY)
                .coercing(new Utils.PassThroughCoercing())
                .build();
        types.add(anyType);

        GraphQLUnionType.Builder entityTypeBuilder = GraphQLUnionType.newUnionType().name(ENTITY_TYPE);

        // Types are sorted by name so the entity union always lists them in the same order
        Set<GraphQLType> additionalTypes = new TreeSet<>(Comparator.comparing(GraphQLType::getName));
        // The TreeSet compares by name only, so types sharing a name count as one and only the
        // first added joins the union; members are object types with a key directive, which the
        // init callbacks add to shapes that have an id property.
        additionalTypes.addAll(existingSchema.getAdditionalTypes());
        for (GraphQLType additionalType : additionalTypes) {
            if (additionalType instanceof GraphQLObjectType && ((GraphQLObjectType) additionalType).getDirectives()
                    .stream()
                    .anyMatch(graphQLDirective -> KEY.equals(graphQLDirective.getName()))) {
                entityTypeBuilder.possibleType((GraphQLObjectType) additionalType);
            }
        }

        // The union is registered as _Entity, the name that both the _entities type reference and
        // the type resolver in getCodeRegistry depend on.
        types.add(entityTypeBuilder.build());
        return types;
    }

    @Override
    protected List<GraphQLDirective> getDirectives(GraphQLSchema existingSchema) {
        // Existing directives come first, then definitions for key, extends and external; the key
        // definition passes null as its fields value, unlike the per-type uses below that pass id.
        List<GraphQLDirective> directives = new LinkedList<>();
        directives.addAll(existingSchema.getDirectives());

        GraphQLDirective keyDirective = createKeyDirectiveBuilder(null)
                .validLocations(Introspection.DirectiveLocation.OBJECT, Introspection.DirectiveLocation.INTERFACE)
                .build();
        directives.add(keyDirective);

        GraphQLDirective extendsDirective = createNoFieldDirectiveBuilder(EXTEND)
                .validLocations(Introspection.DirectiveLocation.OBJECT, Introspection.DirectiveLocation.INTERFACE)
                .build();
        directives.add(extendsDirective);

        GraphQLDirective externalDirective = createNoFieldDirectiveBuilder(EXTERNAL)
                .validLocations(Introspection.DirectiveLocation.OBJECT,
                        Introspection.DirectiveLocation.FIELD_DEFINITION)
                .build();
        directives.add(externalDirective);

        return directives;
    }

    @Override
    protected GraphQLCodeRegistry getCodeRegistry(GraphQLSchema existingSchema) {
        // The builder is seeded from the existing registry, so its data fetchers and resolvers
        // stay in place alongside the new _Entity resolver.
        GraphQLCodeRegistry.Builder codeRegistryBuilder =
                GraphQLCodeRegistry.newCodeRegistry(existingSchema.getCodeRegistry());

        codeRegistryBuilder.typeResolver(ENTITY_TYPE, env -> {
            // The object resolved for an entity must itself be a GraphQLObjectType or this cast
            // fails; the lookup then returns the type of that name from the executing schema.
            GraphQLObjectType object = (GraphQLObjectType) env.getObject();
            return (GraphQLObjectType) env.getSchema().getType(object.getName());
        });

        return codeRegistryBuilder.build();
    }

    @Override
    protected GraphQLObjectType getSubscriptionType(GraphQLSchema existingSchema) {
        return super.getSubscriptionType(existingSchema);
    }

    @Override
    protected GraphQLObjectType getMutationType(GraphQLSchema existingSchema) {
        return super.getMutationType(existingSchema);
    }

    @Override
    protected GraphQLObjectType getQueryType(GraphQLSchema existingSchema) {
        // Adds _entities to the existing query type, returning a non-null list of _Entity and
        // taking a non-null representations argument built from _Any; both are name references
        // resolved at build time, so getAdditionalTypes must supply those two types.
        GraphQLObjectType.Builder queryTypeBuilder = GraphQLObjectType.newObject(existingSchema.getQueryType());

        GraphQLFieldDefinition.Builder entitiesBuilder = GraphQLFieldDefinition.newFieldDefinition()
                .name(ENTITIES_PROP)
                .type(new GraphQLNonNull(new GraphQLList(new GraphQLTypeReference(ENTITY_TYPE))))
                .argument(GraphQLArgument.newArgument()
                        .name(ENTITIES_PROP_KEY)
                        .type(new GraphQLNonNull(GraphQlTypeUtil.newNonNullListReferenceType(ANY))));

        queryTypeBuilder.field(entitiesBuilder);

        return queryTypeBuilder.build();
    }

    /**
     * Adds key(fields: id) when the shape has an id property and extends when the shape is marked
     * extend; a shape with an id that is marked extend gets both, and a shape with neither gets
     * none.
     */
    public void addFederationDirectives(GraphQLObjectType.Builder classBuilder, Shape singleShape) {
        if (singleShape.getProperty(ID).isPresent()) {
            classBuilder.withDirective(createKeyDirectiveBuilder(ID));
        }
        if (singleShape.isExtend()) {
            classBuilder.withDirective(createNoFieldDirectiveBuilder(EXTEND));
        }
    }

    public void addFederationDirectives(GraphQLInterfaceType.Builder classBuilder, Shape singleShape) {
        if (singleShape.getProperty(ID).isPresent()) {
            classBuilder.withDirective(createKeyDirectiveBuilder(ID));
        }
        if (singleShape.isExtend()) {
            classBuilder.withDirective(createNoFieldDirectiveBuilder(EXTEND));
        }
    }

    /**
     * Marks a field external only when its parent shape is marked extend and the field is named id
     * or flagged external; id on an extending shape is external even without the flag, and on a
     * non-extending shape gets nothing.
     */
    private void addFederationDirectives(GraphQLFieldDefinition.Builder builder,
            Pair<PropertyShape, String> propShapePair) {
        PropertyShape propertyShape = propShapePair.getLeft();
        // The parent shape is found three getContainedIn levels up from the property, looked up by
        // the pair's right value.
        Shape parentShape = propertyShape.getContainedIn().getContainedIn().getContainedIn()
                .get(propShapePair.getRight());

        if (parentShape.isExtend() &&
                (propertyShape.getName().equals(ID) || propertyShape.getExternal())) {
            builder.withDirective(createNoFieldDirectiveBuilder(EXTERNAL));
        }
    }

    private GraphQLDirective.Builder createKeyDirectiveBuilder(String value) {
        return Utils.createDirectiveBuilder(KEY, "fields", value);
    }

    private GraphQLDirective.Builder createNoFieldDirectiveBuilder(String directive) {
        return Utils.createDirectiveBuilder(directive, null, null);
    }

}
