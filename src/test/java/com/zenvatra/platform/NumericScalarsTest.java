/*
 * Checks the coercing rules of the extended numeric and date scalars: which Java values and
 * GraphQL literals they accept, what they turn them into, and the exact messages they reject with.
 * Each test fetches a scalar's `Coercing` and calls `parseValue`, `serialize` or `parseLiteral` on
 * it directly, with no schema in between.
 */
package com.zenvatra.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvatra.platform.extended.scalars.DateTimeScalars;
import com.zenvatra.platform.extended.scalars.NumericScalars;

import graphql.language.BooleanValue;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class NumericScalarsTest {

    @Test
    void decimalAndIntegerReadNumbersAndNumericStrings() {
        // `DECIMAL` accepts a numeric string or a `Long` and keeps the string's scale, so "1.50"
        // is expected back as `BigDecimal` 1.50, not 1.5.
        Coercing<?, ?> decimal = NumericScalars.DECIMAL.getCoercing();
        assertEquals(new BigDecimal("1.50"), decimal.parseValue("1.50"));
        assertEquals(new BigDecimal("7"), decimal.parseValue(7L));
        // A `BigInteger` beyond the long range serializes to its full decimal string.
        assertEquals("12345678901234567890", decimal.serialize(new BigInteger("12345678901234567890")));
        CoercingParseValueException notNumber = assertThrows(CoercingParseValueException.class,
                () -> decimal.parseValue(true));
        assertEquals("Expected type 'BigDecimal', but was 'Boolean'.", notNumber.getMessage());
        assertThrows(CoercingSerializeException.class, () -> decimal.serialize("abc"));

        Coercing<?, ?> integer = NumericScalars.INTEGER.getCoercing();
        // A double with no fractional part, such as 3.0, becomes `BigInteger` 3, while 2.5 below
        // is rejected instead of being rounded.
        assertEquals(BigInteger.valueOf(3), integer.parseValue(3.0d));
        // For `INTEGER`, `serialize` parses a numeric string and returns a `BigInteger`, not a
        // `String`.
        assertEquals(BigInteger.valueOf(42), integer.serialize("42"));
        CoercingParseValueException nullValue = assertThrows(CoercingParseValueException.class,
                () -> integer.parseValue(null));
        assertEquals("Expected type 'Integer' but was 'null'.", nullValue.getMessage());
        assertThrows(CoercingParseValueException.class, () -> integer.parseValue(2.5d));
        // -5 is a valid integer, so this failure comes only from the positive-range rule of
        // `POSITIVE_INTEGER`.
        assertThrows(CoercingParseValueException.class, () -> NumericScalars.POSITIVE_INTEGER.getCoercing().parseValue(-5));
    }

    @Test
    void unsignedScalarsCheckLiteralTypeAndRange() {
        Coercing<?, ?> unsignedInt = NumericScalars.UNSIGNED_INTEGER.getCoercing();
        // A `BigDecimal` holding a whole value, here 7.0, serializes to the `Long` 7.
        assertEquals(7L, unsignedInt.serialize(new BigDecimal("7.0")));
        assertThrows(CoercingParseValueException.class, () -> unsignedInt.parseValue(-1));
        assertThrows(CoercingParseValueException.class, () -> unsignedInt.parseValue("x"));
        // 300 is above the unsigned byte maximum of 255, so `parseValue` fails.
        assertThrows(CoercingParseValueException.class, () -> NumericScalars.UNSIGNED_BYTE.getCoercing().parseValue(300));
        // As a literal, an unsigned int must be an `IntValue`; a `StringValue` holding digits is
        // still refused.
        CoercingParseLiteralException wrongAst = assertThrows(CoercingParseLiteralException.class,
                () -> unsignedInt.parseLiteral(new StringValue("5")));
        assertEquals("Expected AST type 'IntValue' but was 'StringValue'.", wrongAst.getMessage());
        assertThrows(CoercingParseLiteralException.class,
                () -> NumericScalars.UNSIGNED_BYTE.getCoercing().parseLiteral(new IntValue(BigInteger.valueOf(256))));

        Coercing<?, ?> unsignedLong = NumericScalars.UNSIGNED_LONG.getCoercing();
        // The largest unsigned 64-bit value, which a long cannot hold, is returned as the same
        // string.
        assertEquals("18446744073709551615", unsignedLong.serialize("18446744073709551615"));
        assertThrows(CoercingParseValueException.class, () -> unsignedLong.parseValue(-1));
        // Unlike the unsigned int, an unsigned long literal may be an `IntValue`, `StringValue` or
        // `FloatValue`, as the message lists.
        CoercingParseLiteralException bool = assertThrows(CoercingParseLiteralException.class,
                () -> unsignedLong.parseLiteral(new BooleanValue(true)));
        assertEquals("Expected AST type 'IntValue', 'StringValue' or 'FloatValue' but was 'BooleanValue'.",
                bool.getMessage());
    }

    @Test
    void dateRejectsNonStringInputWithItsTypeName() {
        // The date scalar takes a string or a `TemporalAccessor`, and its error message names the
        // simple class of whatever else it was given.
        Coercing<?, ?> date = DateTimeScalars.DATE.getCoercing();
        CoercingParseValueException number = assertThrows(CoercingParseValueException.class,
                () -> date.parseValue(5));
        assertEquals("Expected a 'String' or 'java.time.temporal.TemporalAccessor' but was 'Integer'.",
                number.getMessage());
        assertThrows(CoercingParseLiteralException.class, () -> date.parseLiteral(new IntValue(BigInteger.ONE)));
    }
}
