/*
 * Gathers, as prefixed names, the XML Schema and RDF datatype identifiers the models compare
 * against, such as a scalar type's rdf value; it holds only string constants and cannot be
 * instantiated.
 */
package com.zenvatra.models;

public class RdfTypes {

    /**
     * Numeric datatypes, from fixed-width integers and floats to the unbounded decimal and integer
     * kinds with their sign-restricted variants.
     */
    public static final String XSD_INT = "xsd:int";
    public static final String XSD_FLOAT = "xsd:float";
    public static final String XSD_DOUBLE = "xsd:double";
    public static final String XSD_STRING = "xsd:string";
    public static final String XSD_BOOLEAN = "xsd:boolean";
    public static final String XSD_LONG = "xsd:long";
    public static final String XSD_SHORT = "xsd:short";
    public static final String XSD_BYTE = "xsd:byte";
    public static final String XSD_UNSIGNED_LONG = "xsd:unsignedLong";
    public static final String XSD_UNSIGNED_INT = "xsd:unsignedInt";
    public static final String XSD_UNSIGNED_SHORT = "xsd:unsignedShort";
    public static final String XSD_UNSIGNED_BYTE = "xsd:unsignedByte";
    public static final String XSD_DECIMAL = "xsd:decimal";
    public static final String XSD_INTEGER = "xsd:integer";
    public static final String XSD_POSITIVE_INTEGER = "xsd:positiveInteger";
    public static final String XSD_NON_POSITIVE_INTEGER = "xsd:nonPositiveInteger";
    public static final String XSD_NEGATIVE_INTEGER = "xsd:negativeInteger";
    public static final String XSD_NON_NEGATIVE_INTEGER = "xsd:nonNegativeInteger";

    /**
     * Date, time and Gregorian calendar part datatypes.
     */
    public static final String XSD_DATE_TIME = "xsd:dateTime";
    public static final String XSD_TIME = "xsd:time";
    public static final String XSD_DATE = "xsd:date";
    public static final String XSD_G_DAY = "xsd:gDay";
    public static final String XSD_G_MONTH = "xsd:gMonth";
    public static final String XSD_G_YEAR = "xsd:gYear";
    public static final String XSD_G_MONTH_DAY = "xsd:gMonthDay";
    public static final String XSD_G_YEAR_MONTH = "xsd:gYearMonth";

    /**
     * RDF_LANG_STRING is the value ScalarType matches a scalar's rdf value against to decide
     * whether it supports language-tagged strings.
     */
    public static final String RDF_RESOURCE = "rdf:Resource";
    public static final String RDF_LANG_STRING = "rdf:langString";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private RdfTypes() {
    }
}
