/*
 * Coerces integer scalars of unbounded size to and from BigInteger, with each scalar's allowed
 * range given as a predicate. Every path first produces an exact BigInteger, failing when a
 * non-zero fractional part is present, and then passes it through verifyBeforeReturn. The range
 * rule is therefore applied the same way to resolver results, variables and all three literal
 * kinds. Exceptions are built through a supplied constructor, so each phase reports its own
 * exception class.
 */
package com.zenvatra.platform.extended.scalars;

import graphql.GraphQLException;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.typeName;
import static java.lang.String.format;

/**
 * Coercing for integer type of any kind.
 */
class IntegerCoercing implements Coercing<BigInteger, BigInteger> {

    /**
     * The scalar name shown in every error message.
     */
    private final String expectedType;
    /**
     * The range rule tested on every value, for example "greater than zero" for the positive
     * variant.
     */
    private final Predicate<BigInteger> valueVerifier;

    IntegerCoercing(final String expectedType, final Predicate<BigInteger> valueVerifier) {
        this.expectedType = expectedType;
        this.valueVerifier = valueVerifier;
    }

    @Override
    public BigInteger serialize(Object dataFetcherResult) throws CoercingSerializeException {
        // The serialized output is itself a BigInteger, so a resolver value outside the range
        // surfaces as a serialize error.
        return convert(dataFetcherResult, CoercingSerializeException::new);
    }

    @Override
    public BigInteger parseValue(Object input) throws CoercingParseValueException {
        return convert(input, CoercingParseValueException::new);
    }

    /**
     * Only non-null results of NumericScalarsUtil.toDecimal are converted; a null result leads to
     * the type error at the end.
     */
    private BigInteger convert(Object value, Function<String, GraphQLException> excProvider) throws GraphQLException {
        BigDecimal decimal = NumericScalarsUtil.toDecimal(value);
        if (decimal != null) {
            BigInteger bigInt;
            try {
                // toBigIntegerExact accepts values whose decimals are all zero: 12.0 becomes 12,
                // while 12.5 throws ArithmeticException and is reported as not convertible.
                bigInt = decimal.toBigIntegerExact();
            } catch (ArithmeticException exc) {
                throw excProvider.apply(format("Unable to turn '%s' into a 'BigInteger'", value));
            }
            return verifyBeforeReturn(bigInt, excProvider);
        }
        throw excProvider.apply(format("Expected type '%s' but was '%s'.", expectedType, typeName(value)));
    }

    @Override
    public BigInteger parseLiteral(Object input) throws CoercingParseLiteralException {
        if (input instanceof StringValue) {
            return processStringValue(input);
        }
        if (input instanceof IntValue) {
            return processIntValue(input);
        }
        if (input instanceof FloatValue) {
            return processFloatValue(input);
        }
        throw new CoercingParseLiteralException(format("Expected AST type 'IntValue', 'StringValue' or 'FloatValue' but was '%s'.", typeName(input)));
    }

    private BigInteger processStringValue(Object value) throws CoercingParseLiteralException {
        String valueAsString = StringValue.class.cast(value).getValue();
        try {
            // the string may not be a valid integer, so parse it as a number first
            // and then convert it exactly to BigInteger
            BigInteger bigInt = new BigDecimal(valueAsString).toBigIntegerExact();
            // A range failure throws CoercingParseLiteralException, which the catch below does not
            // intercept, so the range message reaches the caller unchanged.
            return verifyBeforeReturn(bigInt, CoercingParseLiteralException::new);
        } catch (NumberFormatException | ArithmeticException exc) {
            throw new CoercingParseLiteralException(format("Unable to turn AST input into a 'BigInteger' : '%s'", valueAsString));
        }
    }

    /**
     * Shared range check for all paths; the failure message shows the scalar name and the value.
     */
    private BigInteger verifyBeforeReturn(BigInteger bigInt, Function<String, GraphQLException> excProvider) throws GraphQLException {
        // Example: for the positive variant, 0 fails the predicate and produces "Expected value to
        // be in the 'PositiveInteger' range, but it was '0'".
        if (!valueVerifier.test(bigInt)) {
            throw excProvider.apply(format("Expected value to be in the '%s' range, but it was '%s'", expectedType, bigInt));
        }
        return bigInt;
    }

    private BigInteger processIntValue(Object value) throws CoercingParseLiteralException {
        // Integer literals are already BigIntegers, so only the range check applies.
        BigInteger bigInt = IntValue.class.cast(value).getValue();
        return verifyBeforeReturn(bigInt, CoercingParseLiteralException::new);
    }

    private BigInteger processFloatValue(Object value) throws CoercingParseLiteralException {
        try {
            // the float value may have a fractional part, in which case the exact
            // conversion to BigInteger fails
            BigInteger bigInt = FloatValue.class.cast(value).getValue().toBigIntegerExact();
            // For example, 3.00 becomes 3 and is then range checked. A range exception is not an
            // ArithmeticException, so it passes through the catch.
            return verifyBeforeReturn(bigInt, CoercingParseLiteralException::new);
        } catch (ArithmeticException arite) {
            throw new CoercingParseLiteralException(format("Unable to turn AST input into a 'BigInteger' : '%s'", value));
        }
    }
}
