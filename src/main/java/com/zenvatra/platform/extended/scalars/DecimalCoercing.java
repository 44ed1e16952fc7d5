/*
 * Converts the Decimal scalar to and from BigDecimal. Resolver results and variables share
 * convert, which relies on NumericScalarsUtil.toDecimal and treats a null result as an unsupported
 * type. Literals are handled by AST node kind, and the output is the BigDecimal's string form.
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
import java.util.function.Function;

import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.typeName;
import static java.lang.String.format;

/**
 * Coercing of values for the Decimal type ({@link BigDecimal}).
 */
public class DecimalCoercing implements Coercing<BigDecimal, String> {

    @Override
    public String serialize(Object input) {
        // BigDecimal.toString may use exponent notation: a value built from "1E+3" serializes as
        // "1E+3", not "1000".
        return convert(input, CoercingSerializeException::new).toString();
    }

    @Override
    public BigDecimal parseValue(Object input) {
        return convert(input, CoercingParseValueException::new);
    }

    /**
     * excProvider picks the exception class for the calling phase, so this one conversion serves
     * both serialize and parseValue.
     */
    private BigDecimal convert(Object input, Function<String, GraphQLException> excProvider)
                                                                throws GraphQLException {

        BigDecimal decimal = NumericScalarsUtil.toDecimal(input);
        if (decimal != null) {
            return decimal;
        }
        throw excProvider.apply(format("Expected type 'BigDecimal', but was '%s'.", typeName(input)));
    }

    @Override
    public BigDecimal parseLiteral(Object input) throws CoercingParseLiteralException {
        if (input instanceof StringValue) {
            String value = StringValue.class.cast(input).getValue();
            try {
                // Quoted literals accept any BigDecimal syntax, such as "12.50" or "1e3". Other
                // text throws NumberFormatException, which is rewrapped below.
                return new BigDecimal(value);
            } catch (NumberFormatException nfe) {
                throw new CoercingParseLiteralException(format("Unable to turn AST input into a 'BigDecimal' : '%s'", value));
            }
        }
        if (input instanceof IntValue) {
            // Integer literals are widened to a BigDecimal with scale zero.
            return new BigDecimal(IntValue.class.cast(input).getValue());
        }
        if (input instanceof FloatValue) {
            // Float literals already carry a BigDecimal, which is returned as it is.
            return FloatValue.class.cast(input).getValue();
        }
        throw new CoercingParseLiteralException(format("Expected AST type 'IntValue', 'StringValue' or 'FloatValue' but was '%s'.", typeName(input)));
    }
}
