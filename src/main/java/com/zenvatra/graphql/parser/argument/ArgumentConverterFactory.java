package com.zenvatra.graphql.parser.argument;

/**
 * Builds a new argument converter on every call.
 */
public interface ArgumentConverterFactory {

    ArgumentConverter getConverter();
}
