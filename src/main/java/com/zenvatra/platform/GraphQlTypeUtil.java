/*
 * Supplies the type building blocks a GraphQL schema converter needs: a name-to-scalar lookup over
 * the supported scalars, a fallback that turns any other name into a type reference, and helpers
 * that wrap types in list and non-null modifiers. Two name sets are read from the base schema that
 * SomlSchemaParser parses when the class loads, and the not-queryable set is those names minus
 * HealthCheck. All shared state is static and is built once, at class load.
 */
package com.zenvatra.platform;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.platform.extended.scalars.DateTimeScalars;
import com.zenvatra.platform.extended.scalars.NumericScalars;

import graphql.Scalars;
import graphql.scalars.ExtendedScalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLModifiedType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GraphQlTypeUtil {
    /**
     * List of the supported scalar types in the converter.
     */
    private static final List<GraphQLScalarType> SUPPORTED_TYPES = Arrays.asList(
        Scalars.GraphQLID,
        Scalars.GraphQLString,
        Scalars.GraphQLBoolean,
        Scalars.GraphQLShort,
        Scalars.GraphQLByte,
        Scalars.GraphQLInt,
        NumericScalars.INTEGER,
        Scalars.GraphQLLong,
        Scalars.GraphQLFloat,
        NumericScalars.DECIMAL,
        NumericScalars.UNSIGNED_LONG,
        NumericScalars.UNSIGNED_INTEGER,
        NumericScalars.UNSIGNED_SHORT,
        NumericScalars.UNSIGNED_BYTE,
        DateTimeScalars.DATE,
        DateTimeScalars.TIME,
        DateTimeScalars.DATE_TIME,
        DateTimeScalars.YEAR,
        DateTimeScalars.YEAR_MONTH,
        NumericScalars.POSITIVE_INTEGER,
        NumericScalars.NEGATIVE_INTEGER,
        NumericScalars.NON_POSITIVE_INTEGER,
        NumericScalars.NON_NEGATIVE_INTEGER,
        ExtendedScalars.PositiveFloat,
        ExtendedScalars.NegativeFloat,
        ExtendedScalars.NonPositiveFloat,
        ExtendedScalars.NonNegativeFloat
    );
    /**
     * Keyed by each scalar's GraphQL name; Collectors.toMap throws IllegalStateException on a
     * repeated name, so adding a scalar whose name is already listed would make class
     * initialisation fail.
     */
    private static final Map<String, GraphQLScalarType> SCALAR_TYPE_MAP =
        ImmutableMap.copyOf(SUPPORTED_TYPES.stream().collect(Collectors.toMap(GraphQLType::getName, Function.identity())));

    /**
     * Each set parses the base schema afresh through its own SomlSchemaParser, and the result is
     * frozen with ImmutableSet so callers cannot change it.
     */
    private static final Set<String> notQueryableTypes = createNotQueryableTypes();
    private static final Set<String> baseTypes = createBaseTypes();

    private static Set<String> createBaseTypes() {
        Set<String> baseTypes = new SomlSchemaParser().getBaseSchema().getObjects().keySet();
        return ImmutableSet.copyOf(baseTypes);
    }

    private static Set<String> createNotQueryableTypes() {
        Set<String> baseTypes = new SomlSchemaParser().getBaseSchema().getObjects().keySet();
        // Make HealthCheck queryable
        baseTypes.remove("HealthCheck");
        return ImmutableSet.copyOf(baseTypes);
    }

    private GraphQlTypeUtil() {}

    public static Set<String> getNotQueryableTypes() {
        return notQueryableTypes;
    }

    static Set<String> getBaseTypes() {
        return baseTypes;
    }

    static Map<String, GraphQLScalarType> getScalarTypeMap() {
        return SCALAR_TYPE_MAP;
    }

    /**
     * Name lookup is exact and case-sensitive: "String" yields Scalars.GraphQLString, while an
     * unlisted name such as "Person" becomes a GraphQLTypeReference that graphql-java must resolve
     * against a type of that name when the schema is built.
     */
    static GraphQLType getScalarOrReference(String typeRaw) {
        GraphQLScalarType scalarType = SCALAR_TYPE_MAP.get(typeRaw);
        if (null == scalarType) {
            return new GraphQLTypeReference(typeRaw);
        } else {
            return scalarType;
        }
    }

    static GraphQLArgument.Builder newArgument(String name, GraphQLInputType type) {
        return GraphQLArgument.newArgument().name(name).type(type);
    }

    /**
     * Extract the root type from modified type. Example: [[String!]!]! = raw type String
     */
    static GraphQLType extractRootType(GraphQLType type) {
        // Peels one wrapper per pass, so [[String!]!]! goes NonNull, List, NonNull, List, NonNull
        // and stops at String; a type with no wrapper is returned as given.
        GraphQLType result = type;
        while (result instanceof GraphQLModifiedType) {
            result = ((GraphQLModifiedType) result).getWrappedType();
        }
        return result;
    }

    /**
     * Returns [referenceName!]
     */
    public static GraphQLList newNonNullListReferenceType(String referenceName) {
        return newNonNullListType(new GraphQLTypeReference(referenceName));
    }

    /**
     * Only the elements are non-null here; the list itself stays nullable, unlike newNonNullList,
     * which gives [Name]!.
     */
    static GraphQLList newNonNullListType(GraphQLType type) {
        return new GraphQLList(new GraphQLNonNull(type));
    }

    /**
     * Gives Name!, a required single reference.
     */
    static GraphQLNonNull newNonNullReference(String referenceName) {
        return new GraphQLNonNull(new GraphQLTypeReference(referenceName));
    }

    static GraphQLNonNull newNonNullList(String referenceName) {
        return new GraphQLNonNull(new GraphQLList(new GraphQLTypeReference(referenceName)));
    }
}
