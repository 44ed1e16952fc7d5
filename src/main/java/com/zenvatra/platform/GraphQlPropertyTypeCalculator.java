/*
 * Wraps a raw GraphQL type name in list and non-null modifiers for input and output fields. Both
 * entry points resolve the name through getGraphqlType, which falls back to String when the name
 * is blank.
 */
package com.zenvatra.platform;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLType;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class GraphQlPropertyTypeCalculator {
    /**
     * Required wrapping is applied last and ends up outermost, e.g. multivalued, required and
     * internal-required give NonNull(newNonNullListType(T)).
     */
    static GraphQLType computeInputGraphQlType(String rawType, boolean isRequired, boolean multivalued, boolean
            isInternalTypeRequired) {
        GraphQLType type = getGraphqlType(rawType);
        if (multivalued) {
            type = makeList(type, isInternalTypeRequired);
        }
        return isRequired ? new GraphQLNonNull(type) : type;
    }

    private static GraphQLType getGraphqlType(String rawType) {
        String type = StringUtils.defaultIfBlank(rawType, "String");
        return GraphQlTypeUtil.getScalarOrReference(type);
    }

    private static GraphQLType makeList(GraphQLType type, boolean isTypeRequired) {
        return isTypeRequired ? GraphQlTypeUtil.newNonNullListType(type) : new GraphQLList(type);
    }

    /**
     * Multivalued output fields are always non-null lists, and isNonNullable only decides whether
     * newNonNullListType or a plain GraphQLList is used inside.
     */
    static GraphQLOutputType computeOutputGraphQlType(String rawType, boolean isNonNullable, boolean multivalued) {
        GraphQLType type = getGraphqlType(rawType);
        if (multivalued) {
            return new GraphQLNonNull(makeList(type, isNonNullable));
        } else {
            return isNonNullable ? new GraphQLNonNull(type) : (GraphQLOutputType) type;
        }
    }
}
