/*
 * Shared parsing for arguments that must be positive integers. Numbers are truncated with
 * longValue, and strings are parsed as decimal longs. Other types, unparseable strings, zero and
 * negatives throw an IllegalArgumentException naming the argument, so 3.9 gives 3, while "0" or
 * 0.5 is out of range.
 */
package com.zenvatra.graphql.parser.argument;

public abstract class PositiveIntegerArgumentParser implements ArgumentParser {

    @Override
    public Object parseArgument(Object value, ArgumentParserContext parserContext) {
        long result;
        if (value instanceof Number) {
            result = ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                result = Long.parseLong(value.toString());
            } catch (final NumberFormatException nfe) {
                throw new IllegalArgumentException(String.format(
                        "Value '%s' for argument '%s' is not valid in respect of type `PositiveInteger`",
                        value, argumentName()));
            }
        } else {
            throw new IllegalArgumentException(String.format(
                    "Value '%s' for argument '%s' is not valid in respect of type `PositiveInteger`. "
                            + "Expected number or String.",
                    value, argumentName()));
        }
        if (result <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Value '%s' for argument '%s' is out of range of type `PositiveInteger`",
                    value, argumentName()));
        }
        return result;
    }

    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser(argumentName(), this);
    }

    /**
     * The name serves as both the registration key and the argument named in error messages.
     */
    protected abstract String argumentName();
}
