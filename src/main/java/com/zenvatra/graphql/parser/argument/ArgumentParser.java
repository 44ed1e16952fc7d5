package com.zenvatra.graphql.parser.argument;

/**
 * Turns the raw value of one argument (String, Boolean, number, List, Map or a variable value)
 * into the model value kept in the arguments.
 */
public interface ArgumentParser {

    Object parseArgument(Object value, ArgumentParserContext parserContext);

    /**
     * Registers this parser on the converter under the argument names it handles.
     */
    void register(ArgumentConverter argumentConverter);
}
