package com.zenvatra.soaas.common.validation;

import java.util.regex.Pattern;

/**
 * Formats of schema ids, IRIs, prefixes and names. In the name patterns group 1 is the optional
 * prefix (null when the name has none).
 */
public final class ValidationPatterns {

    /**
     * A path of one or more segments, optionally after a scheme, e.g. /soml/demo.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("^(?:[A-Za-z][A-Za-z0-9+.-]*:)?/*[\\w.~-]+(?:/[\\w.~-]+)*/?$");
    /**
     * An absolute IRI: a scheme, a colon and at least one character allowed in an IRI.
     */
    public static final Pattern IRI_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:[^\\s<>\"{}|^`\\\\]+$");
    /**
     * Starts with a letter and does not end with a dot.
     */
    public static final Pattern PREFIX_PATTERN = Pattern.compile("^[A-Za-z](?:[\\w.-]*[\\w-])?$");
    public static final Pattern PROPERTY_NAME_PATTERN = Pattern.compile("^(?:([A-Za-z](?:[\\w.-]*[\\w-])?):)?[A-Za-z_][\\w.-]*$");
    /**
     * The local name starts with an uppercase letter.
     */
    public static final Pattern OBJECT_NAME_PATTERN = Pattern.compile("^(?:([A-Za-z](?:[\\w.-]*[\\w-])?):)?[A-Z][\\w.-]*$");

    private ValidationPatterns() {
        // Constants only
    }
}
