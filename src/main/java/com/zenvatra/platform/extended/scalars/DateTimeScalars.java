/*
 * Defines five GraphQL scalars for calendar values. Year, YearMonth, Time and DateTime share one
 * coercing, which checks a string against a regular expression for that type and returns the same
 * string unchanged. Date uses a coercing that parses into a LocalDate with a fixed year-month-day
 * pattern. The regex-based types never convert anything: values stay strings in both directions,
 * and only input is validated. Each coercing passes an exception constructor to a shared parse
 * helper, so every phase (serialize, variable value, literal) reports its own exception class.
 */
package com.zenvatra.platform.extended.scalars;

import graphql.language.StringValue;
import graphql.scalars.util.Kit;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;
import java.util.regex.Pattern;

import static com.zenvatra.platform.extended.scalars.NumericScalarsUtil.typeName;
import static graphql.schema.GraphQLScalarType.newScalar;
import static java.lang.String.format;

/**
 * DateTime scalars with support for optional timezones.
 */
public class DateTimeScalars {

    /**
     * The whole value must be an optionally signed year of four or more digits, with an optional Z
     * or ±hh:mm offset. The pattern has no anchors, but the matches() call later still requires a
     * full match. For example, "2024", "-12345Z" and "2024+05:30" pass, while "999" fails.
     */
    private static final Pattern YEAR_PATTERN = Pattern
        .compile("-?\\d{4,}(Z|([+\\-])\\d\\d:\\d\\d)?");
    /**
     * The year digits have no fixed count. The month is 1 to 12 with an optional leading zero, and
     * an optional Z or ±hh:mm offset may follow. For example, "2024-3" and "2024-03Z" pass, while
     * "2024-13" fails.
     */
    private static final Pattern YEAR_MONTH_PATTERN = Pattern
        .compile("^-?\\d*-(0?[1-9]|1[012])(?:Z|([+\\-])\\d\\d:\\d\\d)?$");
    /**
     * Hours, minutes and seconds are all required, each with one or two digits. Hours run 0–23 and
     * minutes and seconds 0–59, and fractional seconds are not accepted. For example, "23:59:59Z"
     * and "7:5:9" pass, while "24:00:00" and "10:00" fail.
     */
    private static final Pattern TIME_PATTERN = Pattern
        .compile("^(?:(?:([01]?\\d|2[0-3]):)([0-5]?\\d):)([0-5]?\\d)(?:Z|([+\\-])\\d\\d:\\d\\d)?$");
    /**
     * A date and a time joined by 'T', using the same month and time rules as the patterns above
     * and a day of 1 to 31. For example, "2024-03-05T10:15:30+01:00" passes, while a space in
     * place of the 'T' fails.
     */
    private static final Pattern DATE_TIME_PATTERN = Pattern.compile(
        "^-?\\d*-(?:0?[1-9]|1[012])-(?:0?[1-9]|[1-2]\\d|3[0-1])T(?:(?:(?:[01]?\\d|2[0-3]):)(?:[0-5]?\\d):)(?:[0-5]?\\d)(?:Z|([+\\-])\\d\\d:\\d\\d)?$");

    /**
     * Year scalar with tz support.
     */
    public static final GraphQLScalarType YEAR =
        newScalar().name("Year").description("An RFC-3339 compliant Year Scalar")
            .coercing(new CustomDateCoercing("Year", YEAR_PATTERN)).build();

    /**
     * Year-month scalar with tz support.
     */
    public static final GraphQLScalarType YEAR_MONTH =
        newScalar().name("YearMonth").description("An RFC-3339 compliant Year Month Scalar")
            .coercing(new CustomDateCoercing("YearMonth", YEAR_MONTH_PATTERN)).build();

    /**
     * Time scalar with tz support.
     */
    public static final GraphQLScalarType TIME =
        newScalar().name("Time").description("An RFC-3339 compliant time scalar with an optional timezone.")
            .coercing(new CustomDateCoercing("Time", TIME_PATTERN)).build();

    /**
     * Date time scalar with tz support.
     */
    public static final GraphQLScalarType DATE_TIME =
        newScalar().name("DateTime").description("An RFC-3339 compliant DateTime Scalar with an optional timezone.")
            .coercing(new CustomDateCoercing("DateTime", DATE_TIME_PATTERN)).build();

    /**
     * Full date scalar.
     */
    public static final GraphQLScalarType DATE =
        newScalar().name("Date").description("An RFC-3339 compliant Full Date Scalar")
            .coercing(new DateScalar()).build();

    /**
     * The Java type and the wire type are both String, so this coercing only validates and never
     * converts.
     */
    private static class CustomDateCoercing implements Coercing<String, String> {

        /**
         * The scalar name, used only in error messages.
         */
        private final String typeName;
        private final Pattern typePattern;

        private CustomDateCoercing(String typeName, Pattern typePattern) {
            this.typeName = typeName;
            this.typePattern = typePattern;
        }

        @Override
        public String serialize(Object input) {
            // Any String is returned as it is, without the regex check, so output values are not
            // validated. Any other type fails.
            if (input instanceof String) {
                return (String) input;
            }
            throw new CoercingSerializeException(
                typeName + " value " + input + " must be a string");
        }

        @Override
        public String parseValue(Object input) {
            // Variables must arrive as Java strings, so a number such as 2024 for Year is rejected
            // here rather than converted.
            if (!(input instanceof String)) {
                throw new CoercingParseValueException(
                    "Expected a 'String' but was '" + Kit.typeName(input) + "'.");
            }
            return parse(input.toString(), typePattern, typeName, CoercingParseValueException::new);
        }

        @Override
        public String parseLiteral(Object input) {
            // Only string literals are accepted; an unquoted 2024 is an IntValue node and fails
            // below.
            if (input instanceof StringValue) {
                return parse(((StringValue) input).getValue(), typePattern, typeName,
                    CoercingParseLiteralException::new);
            }
            throw new CoercingParseLiteralException(
                "Expected AST type 'StringValue' but was '" + Kit.typeName(input) + "'.");
        }

        /**
         * Serves both parseValue and parseLiteral. exceptionMaker turns the message into the
         * exception type that the caller's phase requires.
         */
        private static String parse(
            String value,
            Pattern pattern,
            String type,
            Function<String, RuntimeException> exceptionMaker) {

            // matches() needs the whole string to fit the pattern, so trailing text such as
            // "2024x" fails even for the unanchored year pattern.
            if (pattern.matcher(value).matches()) {
                return value;
            }
            throw exceptionMaker.apply("Invalid value '" + value + "' for type '" + type + "'");
        }
    }

    /**
     * Full-date coercing that holds a LocalDate internally and uses "uuuu-MM-dd" text on the wire.
     */
    private static class DateScalar implements Coercing<LocalDate, String> {

        /**
         * MM and dd each take exactly two digits, so "2024-3-5" fails and "2024-03-05" parses.
         * DateTimeFormatter is immutable and thread-safe, so one static instance serves every
         * call.
         */
        private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd");

        @Override
        public String serialize(Object input) throws CoercingSerializeException {
            TemporalAccessor temporalAccessor;

            // Any TemporalAccessor is accepted here; whether it actually carries a date is only
            // found out when formatting below.
            if (input instanceof TemporalAccessor) {
                temporalAccessor = (TemporalAccessor) input;
            } else if (input instanceof String) {
                // Strings are parsed first, so a bad string fails with the parse message and a
                // good one is re-formatted. For example, "2024-03-05" comes back unchanged.
                temporalAccessor = parseLocalDate(input.toString(), CoercingSerializeException::new);
            } else {
                String msg = "Expected a 'String' or 'java.time.temporal.TemporalAccessor' but was '%s'.";
                throw new CoercingSerializeException(format(msg, typeName(input)));
            }
            try {
                // Formatting needs year, month and day fields. A LocalDateTime of 2024-03-05T10:00
                // yields "2024-03-05", while a LocalTime raises DateTimeException, which is
                // rewrapped below.
                return dateFormatter.format(temporalAccessor);
            } catch (DateTimeException dte) {
                String msg = "Unable to turn TemporalAccessor into full date because of : '%s'.";
                throw new CoercingSerializeException(format(msg, dte.getMessage()));
            }
        }

        @Override
        public LocalDate parseValue(Object input) throws CoercingParseValueException {
            TemporalAccessor temporalAccessor;

            // As in serialize, a TemporalAccessor is taken as it is and checked only by the
            // conversion below.
            if (input instanceof TemporalAccessor) {
                temporalAccessor = (TemporalAccessor) input;
            } else if (input instanceof String) {
                temporalAccessor = parseLocalDate(input.toString(), CoercingParseValueException::new);
            } else {
                String msg = "Expected a 'String' or 'java.time.temporal.TemporalAccessor' but was '%s'.";
                throw new CoercingParseValueException(format(msg, typeName(input)));
            }
            try {
                // LocalDate.from keeps only the date part, so a LocalDateTime gives its date. An
                // accessor with no date, such as a LocalTime, throws and is reported below.
                return LocalDate.from(temporalAccessor);
            } catch (DateTimeException dte) {
                String msg = "Unable to turn TemporalAccessor into full date because of : '%s'.";
                throw new CoercingParseValueException(format(msg, dte.getMessage()));
            }
        }

        @Override
        public LocalDate parseLiteral(Object input) throws CoercingParseLiteralException {
            // Integer and float literals are rejected; only quoted dates are accepted.
            if (!(input instanceof StringValue)) {
                String msg = "Expected AST type 'StringValue' but was '%s'.";
                throw new CoercingParseLiteralException(format(msg, typeName(input)));
            }
            return parseLocalDate(((StringValue) input).getValue(), CoercingParseLiteralException::new);
        }

        /**
         * Parses strictly against the shared formatter. Only DateTimeParseException is translated,
         * and it goes through exceptionMaker into the caller's phase-specific exception.
         */
        private LocalDate parseLocalDate(String input, Function<String, RuntimeException> exceptionMaker) {
            try {
                TemporalAccessor temporalAccessor = dateFormatter.parse(input);
                return LocalDate.from(temporalAccessor);
            } catch (DateTimeParseException dtpe) {
                String msg = "Invalid RFC3339 full date value : '%s'. because of : '%s'";
                throw exceptionMaker.apply(format(msg, input, dtpe.getMessage()));
            }
        }
    }
}
