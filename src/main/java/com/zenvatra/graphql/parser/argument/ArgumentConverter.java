package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.query.InputValueConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts raw argument values with the parser registered for the argument name. A later
 * registration under the same name replaces the earlier one. Arguments without a parser, such as
 * those of custom fields, pass through unchanged.
 */
public class ArgumentConverter {
    private final Map<String, ArgumentParser> argumentParsers = new HashMap<>();
    private final InputValueConverter valueConverter;

    public ArgumentConverter(InputValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    public void registerArgumentParser(String argumentName, ArgumentParser parser) {
        argumentParsers.put(argumentName, parser);
    }

    /**
     * Parser exceptions are not caught here. The argument reader turns them into errors.
     */
    public Object convert(String argumentName, Object value, ArgumentParserContext parserContext) {
        ArgumentParser parser = argumentParsers.get(argumentName);
        if (parser == null) {
            return value;
        }
        return parser.parseArgument(value, parserContext);
    }

    public InputValueConverter getValueConverter() {
        return valueConverter;
    }
}
