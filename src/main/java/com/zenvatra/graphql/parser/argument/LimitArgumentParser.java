package com.zenvatra.graphql.parser.argument;

/**
 * Limit must be at least 1. Zero is rejected by the base class.
 */
public class LimitArgumentParser extends PositiveIntegerArgumentParser {

    @Override
    protected String argumentName() {
        return "limit";
    }
}
