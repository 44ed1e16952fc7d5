/*
 * Publishes ready-built GraphQL scalar types for numbers, each pairing a name and description with
 * one of the coercing classes. Decimal uses DecimalCoercing and UnsignedLong uses
 * UnsignedLongCoericing. The 32, 16 and 8-bit unsigned scalars use UnsignedCoericing with a Guava
 * UnsignedInteger maximum, and the unbounded integer family uses IntegerCoercing with a sign
 * predicate. UnsignedInteger serializes through longValue because its maximum of 4294967295
 * exceeds the int range, while the short and byte variants fit in intValue. Zero passes
 * NonPositiveInteger and NonNegativeInteger but is rejected by PositiveInteger and
 * NegativeInteger, and Integer accepts every value.
 */
package com.zenvatra.platform.extended.scalars;

import com.google.common.primitives.UnsignedInteger;

import graphql.schema.GraphQLScalarType;

import java.math.BigInteger;

import static graphql.schema.GraphQLScalarType.newScalar;

/**
 * Numeric scalars for {@code graphql-java}
 */
public class NumericScalars {

    /**
     * 65535 is 2^16 − 1, the largest unsigned 16-bit value, and serves as the UnsignedShort upper
     * bound.
     */
    private static final UnsignedInteger UNSIGNED_SHORT_MAX = UnsignedInteger.valueOf(65535L);

    /**
     * 255 is 2^8 − 1, the largest unsigned 8-bit value, and serves as the UnsignedByte upper
     * bound.
     */
    private static final UnsignedInteger UNSIGNED_BYTE_MAX = UnsignedInteger.valueOf(255L);

    /**
     * Decimal (infinite-precision) number.
     */
    public static final GraphQLScalarType DECIMAL =
        newScalar().name("Decimal").description("Decimal infinite-precision number")
            .coercing(new DecimalCoercing()).build();

    /**
     * Unsigned long (64-bit integer).
     */
    public static final GraphQLScalarType UNSIGNED_LONG =
        newScalar().name("UnsignedLong").description("Unsigned 64-bit integer")
            .coercing(new UnsignedLongCoericing()).build();

    /**
     * Unsigned integer (32-bit integer).
     */
    public static final GraphQLScalarType UNSIGNED_INTEGER =
        newScalar().name("UnsignedInteger").description("Unsigned 32-bit integer")
            .coercing(new UnsignedCoericing<>("UnsignedInteger",
                UnsignedInteger.MAX_VALUE, UnsignedInteger::longValue)).build();
    /**
     * Unsigned short integer (16-bit integer).
     */
    public static final GraphQLScalarType UNSIGNED_SHORT =
        newScalar().name("UnsignedShort").description("Unsigned 16-bit integer")
            .coercing(new UnsignedCoericing<>("UnsignedShort",
                UNSIGNED_SHORT_MAX, UnsignedInteger::intValue)).build();
    /**
     * Unsigned byte integer (8-bit integer).
     */
    public static final GraphQLScalarType UNSIGNED_BYTE =
        newScalar().name("UnsignedByte").description("Unsigned 8-bit integer")
            .coercing(new UnsignedCoericing<>("UnsignedByte",
                UNSIGNED_BYTE_MAX, UnsignedInteger::intValue)).build();

    /**
     * Integer (infinite precision)
     */
    public static final GraphQLScalarType INTEGER =
        newScalar().name("Integer").description("Integer, unlimited digits")
            .coercing(new IntegerCoercing("Integer", (bigInt) -> true)).build();
    /**
     * Positive integer (infinite precision)
     */
    public static final GraphQLScalarType POSITIVE_INTEGER =
        newScalar().name("PositiveInteger").description("Positive integer (>0), unlimited digits")
            .coercing(new IntegerCoercing("PositiveInteger",
                (bigInt) -> bigInt.compareTo(BigInteger.ZERO) > 0)).build();
    /**
     * Non positive integer (infinite precision)
     */
    public static final GraphQLScalarType NON_POSITIVE_INTEGER =
        newScalar().name("NonPositiveInteger").description("Non-positive integer (<=0), unlimited digits")
            .coercing(new IntegerCoercing("NonPositiveInteger",
                (bigInt) -> bigInt.compareTo(BigInteger.ZERO) <= 0)).build();
    /**
     * Negative integer (infinite precision)
     */
    public static final GraphQLScalarType NEGATIVE_INTEGER =
        newScalar().name("NegativeInteger").description("Negative integer (<0), unlimited digits")
            .coercing(new IntegerCoercing("NegativeInteger",
                (bigInt) -> bigInt.compareTo(BigInteger.ZERO) < 0)).build();
    /**
     * Non negative integer (infinite precision)
     */
    public static final GraphQLScalarType NON_NEGATIVE_INTEGER =
        newScalar().name("NonNegativeInteger").description("Non-negative integer (>=0), unlimited digits")
            .coercing(new IntegerCoercing("NonNegativeInteger",
                (bigInt) -> bigInt.compareTo(BigInteger.ZERO) >= 0)).build();
}
