/*
 * Holds named query variable values as a mutable map, with helpers for the Accept-Language entry.
 */
package com.zenvatra.models.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Variables extends HashMap<String, Object> {
    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    public Variables() {
        super();
    }

    public Variables(Map<String, Object> initialValue) {
        super(initialValue);
    }

    public Variables(String key, Object value) {
        put(key, value);
    }

    /**
     * Retrieves the Accept-Language value, provided as key-value pair
     *
     * @return the language
     */
    public String getAcceptLanguage() {
        // Null when the key is absent or mapped to null; any other value is returned in its string
        // form.
        return Objects.toString(get(ACCEPT_LANGUAGE), null);
    }

    public Variables setAcceptLanguage(String acceptLanguage) {
        put(ACCEPT_LANGUAGE, acceptLanguage);
        return this;
    }
}
