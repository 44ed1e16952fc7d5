/*
 * Holds the names of the scalar types as string constants and gathers every public field's value
 * into ALL_TYPES by reflection, so a new public constant joins that set without further edits. The
 * class serves only static members and cannot be instantiated.
 */
package com.zenvatra.models;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphQlTypes {

    public static final String ID = "ID";
    public static final String STRING = "String";
    public static final String BOOLEAN = "Boolean";
    public static final String BYTE = "Byte";
    public static final String SHORT = "Short";
    public static final String INT = "Int";
    public static final String LONG = "Long";
    public static final String INTEGER = "Integer";
    public static final String FLOAT = "Float";
    public static final String DECIMAL = "Decimal";
    public static final String UNSIGNED_BYTE = "UnsignedByte";
    public static final String UNSIGNED_SHORT = "UnsignedShort";
    public static final String UNSIGNED_INTEGER = "UnsignedInteger";
    public static final String UNSIGNED_LONG = "UnsignedLong";
    public static final String POSITIVE_INTEGER = "PositiveInteger";
    public static final String NEGATIVE_INTEGER = "NegativeInteger";
    public static final String NON_POSITIVE_INTEGER = "NonPositiveInteger";
    public static final String NON_NEGATIVE_INTEGER = "NonNegativeInteger";
    public static final String DATE = "Date";
    public static final String TIME = "Time";
    public static final String DATE_TIME = "DateTime";
    public static final String YEAR = "Year";
    public static final String YEAR_MONTH = "YearMonth";
    public static final String POSITIVE_FLOAT = "PositiveFloat";
    public static final String NEGATIVE_FLOAT = "NegativeFloat";
    public static final String NON_POSITIVE_FLOAT = "NonPositiveFloat";
    public static final String NON_NEGATIVE_FLOAT = "NonNegativeFloat";
    public static final String LITERAL = "Literal";

    private GraphQlTypes() {
    }

    /**
     * Built with getFields(), which lists public fields only, reading each static value through
     * Field.get, which ignores its argument for static fields. ALL_TYPES is itself public and
     * still null while this runs, so the filter keeps toString() from throwing a
     * NullPointerException.
     */
    public static final Set<String> ALL_TYPES = Arrays.stream(GraphQlTypes.class.getFields())
            .filter(field -> !field.getName().equals("ALL_TYPES"))
            .map(f -> {
                try {
                    return f.get(GraphQlTypes.class).toString();
                } catch (IllegalAccessException e) {
                    // Wrapped so the lambda can rethrow it; thrown during class initialization, it
                    // surfaces as an ExceptionInInitializerError.
                    throw new IllegalStateException(e);
                }
            })
            .collect(Collectors.toSet());
}
