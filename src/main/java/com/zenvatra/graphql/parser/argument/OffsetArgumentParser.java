/*
 * Validates the "offset" argument as a positive integer.
 */
package com.zenvatra.graphql.parser.argument;

public class OffsetArgumentParser extends PositiveIntegerArgumentParser {

    @Override
    protected String argumentName() {
        return "offset";
    }
}
