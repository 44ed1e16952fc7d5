package com.zenvatra.soaas.common;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class which provides some basic string manipulation
 */
public class StringManipulation {

    private StringManipulation() {
        // Private constructor which prevents the creation of a util class instance
    }

    /**
     * Replaces every ":" in the received value with "_" in order to make it GraphQL spec compatible
     *
     * @param unescapedValue the string value that may contain ":"
     * @return String value
     */
    public static String replaceColonWithUnderscore(String unescapedValue) {
        // Null and blank input is returned unchanged. For example, "so:Person" becomes
        // "so_Person". Only colons are replaced.
        if (StringUtils.isNotBlank(unescapedValue) && unescapedValue.contains(":")) {
            return unescapedValue.replace(":", "_");
        }
        return unescapedValue;
    }
}
