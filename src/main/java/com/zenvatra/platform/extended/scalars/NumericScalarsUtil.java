package com.zenvatra.platform.extended.scalars;

import graphql.schema.CoercingParseLiteralException;

import java.math.BigDecimal;

import static java.lang.String.format;

/**
 * Helpers shared by the numeric and date-time coercings.
 */
final class NumericScalarsUtil {

    private NumericScalarsUtil() {
    }

    /**
     * Simple class name of the input, or "null", for error messages.
     */
    static String typeName(Object input) {
        return input == null ? "null" : input.getClass().getSimpleName();
    }

    /**
     * A BigDecimal for a Number or a numeric String; null for anything that cannot be read as a
     * number.
     */
    static BigDecimal toDecimal(Object input) {
        if (input instanceof BigDecimal) {
            return (BigDecimal) input;
        }
        if (input instanceof Number || input instanceof String) {
            try {
                return new BigDecimal(input.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static void verifyType(Object input, Class<?> expected, String astTypeName) {
        if (!expected.isInstance(input)) {
            throw new CoercingParseLiteralException(
                format("Expected AST type '%s' but was '%s'.", astTypeName, typeName(input)));
        }
    }
}
