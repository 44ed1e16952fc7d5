/*
 * Holds fixed tables that map filter operator names to description formats, each built once at
 * class load and shared by all callers through package-private getters. The tables are read-only
 * and keep their declared order, so operators are listed in the same sequence every time they are
 * iterated.
 */
package com.zenvatra.platform;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filter operator tables for the generated _Where input types. Keys are the operator names known
 * to ExpressionsFactory (ID is rewritten to IN by the where parser); each value is a description
 * format with one %s for the scalar or type name.
 */
final class FilterMap {

    private static final Map<String, String> COMMON = table(
            "AND", "Logical AND of %s comparisons",
            "OR", "Logical OR of %s comparisons");
    private static final Map<String, String> EQUALITY = table(
            "EQ", "Equal to the given %s",
            "NEQ", "Not equal to the given %s");
    private static final Map<String, String> STRING_NUMBER = table(
            "GT", "Greater than the given %s",
            "GTE", "Greater than or equal to the given %s",
            "LT", "Less than the given %s",
            "LTE", "Less than or equal to the given %s");
    private static final Map<String, String> LIST = table(
            "IN", "Equal to one of the given %s values",
            "NIN", "Not equal to any of the given %s values");
    /**
     * String-only matching operators; each description starts with %s, so the name leads the
     * sentence.
     */
    private static final Map<String, String> STRING = table(
            "RE", "%s matches the regular expression",
            "NRE", "%s does not match the regular expression",
            "IRE", "%s matches the case-insensitive regular expression",
            "NIRE", "%s does not match the case-insensitive regular expression",
            "STRSTARTS", "%s starts with the given string",
            "STRENDS", "%s ends with the given string",
            "CONTAINS", "%s contains the given string");
    private static final Map<String, String> OBJECT_ALL = table(
            "ALL", "All values match the %s comparisons");
    private static final Map<String, String> OBJECT_NOT = table(
            "NOT", "Negation of the %s comparisons");
    /**
     * Same AND and OR entries as COMMON, followed by NOT in third position.
     */
    private static final Map<String, String> OBJECT_SINGLE = table(
            "AND", "Logical AND of %s comparisons",
            "OR", "Logical OR of %s comparisons",
            "NOT", "Negation of the %s comparisons");
    private static final Map<String, String> ID = table(
            "ID", "%s has one of the given ids");

    private FilterMap() {
    }

    /**
     * Reads arguments as key, description pairs: ("EQ", "Equal...", "NEQ", "Not...") puts EQ, then
     * NEQ. An odd count throws ArrayIndexOutOfBoundsException on the last key; a repeated key
     * keeps its first position but takes the later description.
     */
    private static Map<String, String> table(String... keysAndDescriptions) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndDescriptions.length; i += 2) {
            map.put(keysAndDescriptions[i], keysAndDescriptions[i + 1]);
        }
        // Wrapping makes put or remove on a returned table throw UnsupportedOperationException, so
        // callers cannot change the shared constants.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Each getter returns the same shared instance on every call; no copy is made.
     */
    static Map<String, String> getCommonFiltersMap() {
        return COMMON;
    }

    static Map<String, String> getEqualityFiltersMap() {
        return EQUALITY;
    }

    static Map<String, String> getStringNumberFiltersMap() {
        return STRING_NUMBER;
    }

    static Map<String, String> getListFiltersMap() {
        return LIST;
    }

    static Map<String, String> getStringFiltersMap() {
        return STRING;
    }

    static Map<String, String> getObjectAllFiltersMap() {
        return OBJECT_ALL;
    }

    static Map<String, String> getObjectNotFilterMap() {
        return OBJECT_NOT;
    }

    static Map<String, String> getObjectSingleFieldMap() {
        return OBJECT_SINGLE;
    }

    static Map<String, String> getIdFilterMap() {
        return ID;
    }
}
