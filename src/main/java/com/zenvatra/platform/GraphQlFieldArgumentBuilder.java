/*
 * Creates GraphQL argument builders with fixed names and types for generated fields. The query
 * arguments are id, where, orderBy, limit, offset and lang. The constraints directive uses
 * minCount, maxCount, valuesIn and valuesListExclusive. Filter and order inputs are
 * GraphQLTypeReference objects that name a type, so those input types must be defined under
 * exactly the derived names when the schema is built.
 */
package com.zenvatra.platform;

import com.zenvatra.platform.extended.scalars.NumericScalars;

import graphql.Scalars;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLTypeReference;

/**
 * Utility for building field arguments
 */
class GraphQlFieldArgumentBuilder {
    private static final String ID_NAME = "ID";
    private static final String WHERE = "where";
    private static final String FILTER_OBJECTS_SUFFIX = "_Where";
    private static final String FILTER_MULTI_SUFFIX = "_Multi";
    private static final String ORDER_FIELDS_SUFFIX = "_OrderBy";
    private static final String ORDER_BY = "orderBy";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";
    private static final String MIN_COUNT = "minCount";
    private static final String MAX_COUNT = "maxCount";
    private static final String VALUES_IN = "valuesIn";
    private static final String VALUES_LIST_EXCLUSIVE = "valuesListExclusive";

    private GraphQlFieldArgumentBuilder() {
    }

    static GraphQLArgument.Builder id() {
        // The argument is literally named "ID", and its type comes from
        // GraphQlTypeUtil.newNonNullListType over GraphQLID.
        return GraphQlTypeUtil.newArgument( ID_NAME, GraphQlTypeUtil.newNonNullListType( Scalars.GraphQLID ) );
    }

    static GraphQLArgument.Builder where( String typeName ) {
        // For typeName "Person" the referenced input type is "Person_Where_Multi".
        String filterName = new StringBuilder().append( typeName ).append( FILTER_OBJECTS_SUFFIX ).append( FILTER_MULTI_SUFFIX ).toString();
        GraphQLInputType filterType = new GraphQLTypeReference( filterName );

        return GraphQlTypeUtil.newArgument( WHERE, filterType );
    }

    static GraphQLArgument.Builder order( String typeName ) {
        // For typeName "Person" the referenced input type is "Person_OrderBy".
        String orderName = typeName + ORDER_FIELDS_SUFFIX;
        GraphQLInputType orderType = new GraphQLTypeReference( orderName );

        return order( orderType );
    }

    /**
     * Lets callers pass a ready-made order input type instead of deriving one from a type name.
     */
    static GraphQLArgument.Builder order( GraphQLInputType orderType ) {
        return GraphQlTypeUtil.newArgument( ORDER_BY, orderType );
    }

    static GraphQLArgument.Builder limit() {
        return GraphQlTypeUtil.newArgument( LIMIT, NumericScalars.POSITIVE_INTEGER );
    }

    static GraphQLArgument.Builder offset() {
        return GraphQlTypeUtil.newArgument( OFFSET, NumericScalars.POSITIVE_INTEGER );
    }

    static GraphQLArgument.Builder lang() {
        return GraphQlTypeUtil.newArgument( "lang", Scalars.GraphQLString );
    }

    static GraphQLArgument.Builder minCount() {
        return GraphQlTypeUtil.newArgument( MIN_COUNT, NumericScalars.NON_NEGATIVE_INTEGER );
    }

    static GraphQLArgument.Builder maxCount() {
        return GraphQlTypeUtil.newArgument( MAX_COUNT, NumericScalars.NON_NEGATIVE_INTEGER );
    }

    static GraphQLArgument.Builder valuesIn() {
        // A plain string, because DirectivesBuilder supplies the value list as text.
        return GraphQlTypeUtil.newArgument( VALUES_IN, Scalars.GraphQLString );
    }

    static GraphQLArgument.Builder valuesListExclusive() {
        return GraphQlTypeUtil.newArgument( VALUES_LIST_EXCLUSIVE, Scalars.GraphQLBoolean );
    }
}
