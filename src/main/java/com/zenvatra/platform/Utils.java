/*
 * Holds two small graphql-java helpers: a directive builder with at most one required String
 * argument, and a Coercing that hands every value back unchanged.
 */
package com.zenvatra.platform;

import graphql.Scalars;
import graphql.schema.Coercing;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLNonNull;

public class Utils {
    private Utils() {
    }
    public static GraphQLDirective.Builder createDirectiveBuilder(String directiveName, String argumentName,
                                                                  String argumentValue) {

        GraphQLDirective.Builder directiveBuilder = GraphQLDirective.newDirective().name(directiveName);
        // With a null argument name the directive gets no argument at all; with a null value the
        // argument is added without a value.
        if (argumentName != null) {
            GraphQLArgument.Builder argumentBuilder = GraphQLArgument.newArgument().name(argumentName)
                .type(new GraphQLNonNull(Scalars.GraphQLString));
            if (null != argumentValue) {
                argumentBuilder.value(argumentValue);
            }
            directiveBuilder.argument(argumentBuilder);
        }

        return directiveBuilder;
    }

    /**
     * Does no conversion or validation in either direction, so whatever object arrives is what the
     * caller gets back.
     */
    public static class PassThroughCoercing implements Coercing {

        @Override
        public Object serialize(Object dataFetcherResult) {
            return dataFetcherResult;
        }

        @Override
        public Object parseValue(Object input) {
            return input;
        }

        @Override
        public Object parseLiteral(Object input) {
            return input;
        }
    }

}
