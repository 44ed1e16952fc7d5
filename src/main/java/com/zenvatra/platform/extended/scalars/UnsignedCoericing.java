/*
 * Coerces unsigned integers up to a configurable maximum, using Guava's UnsignedInteger internally
 * and a supplied function to choose the serialized form. Resolver results and variables go through
 * convert, which takes Long and Integer directly and any other value through
 * NumericScalarsUtil.toDecimal. It returns only values between zero and maxAllowed. Literals must
 * be IntValue nodes and are range checked separately, with a range message rather than convert's
 * single type message.
 */
package com.zenvatra.platform.extended.scalars;

import com.google.common.primitives.UnsignedInteger;

import graphql.GraphQLException;
import graphql.language.IntValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;

import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.typeName;
import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.verifyType;
import static java.lang.String.format;

/**
 * {@link Coercing} implementation for working with various unsigned types.
 *
 * @param <O> - the type of the output, as GraphQL serialized value
 */
class UnsignedCoericing<O> implements Coercing<UnsignedInteger, O> {

    private final String expectedType;
    private final UnsignedInteger maxAllowed;
    /**
     * Maps a value that has already been checked to its output form, such as a long or an int.
     */
    private final Function<UnsignedInteger, O> serializationConverter;

    UnsignedCoericing(String expectedType, UnsignedInteger maxAllowed, Function<UnsignedInteger, O> serializationConverter) {
        this.expectedType = expectedType;
        this.maxAllowed = maxAllowed;
        this.serializationConverter = serializationConverter;
    }

    @Override
    public O serialize(Object dataFetcherResult) {
        // The range check happens in convert before this converter runs, so the converter only
        // ever sees values up to maxAllowed.
        return serializationConverter.apply(convert(dataFetcherResult, CoercingSerializeException::new));
    }

    @Override
    public UnsignedInteger parseValue(Object input) {
        return convert(input, CoercingParseValueException::new);
    }

    private UnsignedInteger convert(Object value, Function<String, GraphQLException>excProvider) {
        if (value instanceof Long || value instanceof Integer) {
            try {
                // Going through the string makes negatives fail: UnsignedInteger.valueOf("-1")
                // throws NumberFormatException, which is swallowed so the type error below is
                // thrown instead.
                UnsignedInteger result = UnsignedInteger.valueOf(value.toString());
                if (result.compareTo(maxAllowed) <= 0) {
                    return result;
                }
            } catch (NumberFormatException e) { /* swallow */ }
        } else {
            BigDecimal decimal = NumericScalarsUtil.toDecimal(value);
            if (decimal != null) {
                try {
                    // Fractional values fail the exact conversion and values above 2^32 − 1 fail
                    // the string parse; both fall through to the type error.
                    UnsignedInteger result = UnsignedInteger.valueOf(decimal.toBigIntegerExact().toString());
                    if (result.compareTo(maxAllowed) <= 0) {
                        return result;
                    }
                } catch (NumberFormatException | ArithmeticException e) { /* swallow */ }
            }
        }
        // Also reached for values above maxAllowed, such as 300 against a maximum of 255, so the
        // message names the type rather than the range.
        throw excProvider.apply(format("Expected type '%s', but was '%s'.", expectedType, typeName(value)));
    }

    @Override
    public UnsignedInteger parseLiteral(Object input) {
        verifyType(input, IntValue.class, "IntValue");
        final BigInteger rawValue = IntValue.class.cast(input).getValue();
        try {
            // valueOf(BigInteger) throws IllegalArgumentException for negatives or values wider
            // than 32 bits; the catch below reports these with the same range message.
            UnsignedInteger value = UnsignedInteger.valueOf(rawValue);
            // For example, a literal 300 against a maximum of 255 fails here with the range
            // message.
            if (value.compareTo(UnsignedInteger.ZERO) < 0 || value.compareTo(maxAllowed) > 0) {
                throw new CoercingParseLiteralException(format("Expected value to be in the '%s' range, but it was '%s'",expectedType, rawValue));
            }
            return value;
        } catch (IllegalArgumentException iae) {
            throw new CoercingParseLiteralException(format("Expected value to be in the '%s' range, but it was '%s'",expectedType, rawValue), iae);
        }
    }
}
