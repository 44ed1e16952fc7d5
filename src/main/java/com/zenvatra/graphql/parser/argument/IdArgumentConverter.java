/*
 * Normalizes an ID argument to a list. A single string becomes a one-element list, a non-empty
 * List is returned as is, and any other non-empty collection is copied into an ArrayList. Empty
 * collections and other types give null.
 */
package com.zenvatra.graphql.parser.argument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IdArgumentConverter implements ArgumentParser {

    public static final String NAME = "ID";

    @Override
    public Object parseArgument(Object value, ArgumentParserContext parserContext) {
        if (value instanceof String) {
            return Collections.singletonList(value);
        } else if (value instanceof List) {
            if (((List) value).isEmpty()) {
                return null;
            } else {
                return value;
            }
        } else if (value instanceof Collection) {
            if (((Collection) value).isEmpty()) {
                return null;
            } else {
                return new ArrayList<>((Collection) value);
            }
        }
        return null;
    }

    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser(NAME, this);
    }

}
