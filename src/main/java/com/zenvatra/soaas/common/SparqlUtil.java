package com.zenvatra.soaas.common;

import java.util.HashMap;
import java.util.Map;

public class SparqlUtil {

    /**
     * Keys are single characters held as strings, matching how escapeCharacters looks them up.
     */
    private static final Map<String, String> SPARQL_ESCAPE_REPLACEMENTS = new HashMap<>();

    private static final Map<String, String> SPARQL_STRING_ESCAPE_REPLACEMENTS;

    static {
        SPARQL_ESCAPE_REPLACEMENTS.put("\t", "\\t");
        SPARQL_ESCAPE_REPLACEMENTS.put("\n", "\\n");
        SPARQL_ESCAPE_REPLACEMENTS.put("\r", "\\r");
        SPARQL_ESCAPE_REPLACEMENTS.put("\b", "\\b");
        SPARQL_ESCAPE_REPLACEMENTS.put("\f", "\\f");
        SPARQL_ESCAPE_REPLACEMENTS.put("'", "\\'");
        SPARQL_ESCAPE_REPLACEMENTS.put("\\", "\\\\");

        // Sized for one extra entry, the double quote.
        SPARQL_STRING_ESCAPE_REPLACEMENTS = new HashMap<>(SPARQL_ESCAPE_REPLACEMENTS.size() + 1);
        SPARQL_STRING_ESCAPE_REPLACEMENTS.putAll(SPARQL_ESCAPE_REPLACEMENTS);
        // Double-quoted xsd:string literals also need the double quote escaped
        SPARQL_STRING_ESCAPE_REPLACEMENTS.put("\"", "\\\"");
    }

    /**
     * @param sparql the serialized query
     * @return a nicely indented version of the query
     */
    @SuppressWarnings("PMD")
    public static String prettyPrint(String sparql) {
        StringBuilder builder = new StringBuilder();
        int indentation = 0;
        boolean inSelect = false;

        // Works line by line on braces and the SELECT and WHERE keywords, without parsing the
        // query.
        for (String line : sparql.split("\n")) {
            // The lines after SELECT are indented one extra level until the line containing WHERE.
            if (inSelect && line.contains("WHERE")) {
                indentation -= 4;
                inSelect = false;
            }

            // mark the content within '' as one that should be ignored when counting symbols
            // this is to handle values within VALUES attributes that can be multiline whilst containing '{'
            int endStr = -1;
            int beginStr = line.indexOf('\'');
            if (beginStr >= 0) {
                endStr = line.lastIndexOf('\'');
            }

            // The quoted span runs from the first to the last single quote on the line. With fewer
            // than two quotes there is no span: MAX_VALUE and -1 put every position outside it.
            if (beginStr == endStr || beginStr < 0 || endStr < 0) {
                beginStr = Integer.MAX_VALUE;
                endStr = -1;
            }

            // we will handle multiple '}' by decreasing the indentation by four spaces
            // for each '}' except for the last one
            int numOfClosingBrackets = 0;
            int lastClosingBracketPosition = -1;
            while ((lastClosingBracketPosition = line.indexOf('}', lastClosingBracketPosition + 1)) >= 0) {
                if (lastClosingBracketPosition < beginStr || lastClosingBracketPosition > endStr) {
                    numOfClosingBrackets++;
                }
            }
            // The first closing brace dedents this line itself. The post-decrement leaves the
            // remaining braces for after the line is written, so "}}" prints 4 to the left and
            // ends 8 lower.
            if (numOfClosingBrackets-- > 0) {
                indentation -= 4;
            }

            // count the number of '{' on the line; all but the last one increase the indentation right away
            int numOfOpeningBrackets = 0;
            int lastOpeningBracketPosition = -1;
            while ((lastOpeningBracketPosition = line.indexOf('{', lastOpeningBracketPosition + 1)) >= 0) {
                if (lastOpeningBracketPosition < beginStr || lastOpeningBracketPosition > endStr) {
                    numOfOpeningBrackets++;
                }
            }
            // For example, "{ { {" prints this line 8 further in, and the following lines end up
            // 12 further in.
            if (numOfOpeningBrackets > 1) {
                indentation += (4 * (numOfOpeningBrackets - 1));
                // for the last one we will let run the standard logic
                numOfOpeningBrackets = 1;
            }

            String trimmedLine = line.trim();
            // Blank lines get no leading spaces.
            if (!trimmedLine.isEmpty()) {
                // Do indentation for current line if needed
                for (int i = 0; i < indentation; i++) {
                    builder.append(' ');
                }
            }

            // Decrease indentation for multiple '}'
            if (numOfClosingBrackets > 0) {
                indentation -= (4 * numOfClosingBrackets);
            }

            if (numOfOpeningBrackets > 0) {
                indentation += 4;
            }
            if (line.contains("SELECT")) {
                indentation += 4;
                inSelect = true;
            }
            builder.append(trimmedLine).append("\n");
        }

        return builder.toString();
    }

    /**
     * Escapes control characters, single quotes and backslashes for use in a SPARQL string literal.
     */
    public static String escape(String string) {
        // Null passes through as null.
        if (string == null) {
            return null;
        }

        return escapeCharacters(string, SPARQL_ESCAPE_REPLACEMENTS).toString();
    }

    private static StringBuilder escapeCharacters(String value, Map<String, String> replacements) {
        StringBuilder builder = new StringBuilder(value);
        // i skips past the inserted text so it is not escaped again. For example, a'b becomes a\'b
        // and scanning resumes after the quote.
        for (int i = 0; i < builder.length(); i++) {
            String replacement = replacements.get("" + builder.charAt(i));
            if (replacement != null) {
                builder.deleteCharAt(i);
                builder.insert(i, replacement);
                i += replacement.length() - 1;
            }
        }

        return builder;
    }

    /**
     * Escapes and wraps in double quotes, so a"b becomes "a\"b". Null passes through.
     */
    public static String escapeXsdStringType(String value) {
        if (value == null) {
            return null;
        }

        return escapeCharacters(value, SPARQL_STRING_ESCAPE_REPLACEMENTS)
                .insert(0, '"')
                .append('"')
                .toString();
    }
}
