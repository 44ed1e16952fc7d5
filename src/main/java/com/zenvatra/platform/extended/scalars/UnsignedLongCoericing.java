/*
 * Coerces 64-bit unsigned integers using Guava's UnsignedLong, with its decimal string as the wire
 * value, so values above Long.MAX_VALUE are not lost. Resolver results and variables share
 * convert. Literals may be strings, integer nodes or Long values.
 */
package com.zenvatra.platform.extended.scalars;

import com.google.common.primitives.UnsignedLong;

import graphql.GraphQLException;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigDecimal;
import java.util.function.Function;

import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.typeName;
import static java.lang.String.format;

/**
 * {@link Coercing} implementation that works with the unsigned long (64 bit)
 * integer.
 */
public class UnsignedLongCoericing implements Coercing<UnsignedLong, String> {

    @Override
    public String serialize(Object input) {
        // UnsignedLong.toString gives the unsigned decimal form, for example 18446744073709551615
        // for the largest value.
        return convert(input, CoercingSerializeException::new).toString();
    }

    @Override
    public UnsignedLong parseValue(Object input) {
        return convert(input, CoercingParseValueException::new);
    }

    private UnsignedLong convert(Object input, Function<String, GraphQLException> excProvider) {
        // Values that are already UnsignedLong skip all conversion.
        if (input instanceof UnsignedLong) {
            return UnsignedLong.class.cast(input);
        }
        BigDecimal decimal = NumericScalarsUtil.toDecimal(input);
        if (decimal != null) {
            try {
                // The exact conversion rejects values with a fractional part, and the string parse
                // rejects negatives and anything above 2^64 − 1. Both failures fall through to the
                // type error.
                return UnsignedLong.valueOf(decimal.toBigIntegerExact().toString());
            } catch (NumberFormatException | ArithmeticException e) { /* swallow */ }
        }
        throw excProvider.apply(format("Expected type 'UnsignedLong', but was '%s'.", typeName(input)));
    }

    @Override
    public UnsignedLong parseLiteral(Object input) {
        if (input instanceof StringValue) {
            final String value = StringValue.class.cast(input).getValue();
            try {
               // Parses unsigned decimal text; "-1" or a value above 2^64 − 1 throws
               // NumberFormatException, which is rewrapped with its cause.
               return UnsignedLong.valueOf(value);
            } catch (NumberFormatException nfe) {
                throw new CoercingParseLiteralException(format("Unable to turn AST input into an 'UnsignedLong' : '%s'", value), nfe);
            }
        }
        try {
            if (input instanceof IntValue) {
                // valueOf(BigInteger) throws IllegalArgumentException for negative or over-64-bit
                // values. It is swallowed, so the type message below reports the failure.
                return UnsignedLong.valueOf(IntValue.class.cast(input).getValue());
            }
            if (input instanceof Long) {
                // valueOf(long) rejects negative longs with IllegalArgumentException, which is
                // also swallowed.
                return UnsignedLong.valueOf(Long.class.cast(input).longValue());
            }
        } catch (IllegalArgumentException iae) { /* swallow */ }
        throw new CoercingParseLiteralException(format("Expected AST type 'IntValue', 'StringValue' or 'FloatValue' but was '%s'.", typeName(input)));
    }
}
