/*
 * A literal stored as a plain map with up to three entries, for the value, the type and the
 * language tag, plus typed accessors over those keys.
 */
package com.zenvatra.soaas.common.rdf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class LiteralValue extends HashMap<String, Serializable> {

    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String LANG = "lang";

    public LiteralValue() {
        // Capacity 4 with load factor 0.95 gives a resize threshold of 3 (4 × 0.95 = 3.8, rounded
        // down), so the three keys fit without a resize.
        super(4, 0.95f);
    }

    public LiteralValue(Serializable value, String type, String lang) {
        super(4, 0.95f);
        // Null arguments are skipped, so the key stays absent instead of being mapped to null.
        if (value != null) {
            setValue(value);
        }
        if (type != null) {
            setType(type);
        }
        if (lang != null) {
            setLang(lang);
        }
    }

    public String getType() {
        return Objects.toString(get(TYPE), null);
    }

    public void setType(String type) {
        put(TYPE, type);
    }

    public Serializable getValue() {
        return get(VALUE);
    }

    public void setValue(Serializable value) {
        put(VALUE, value);
    }

    public void setLang(String lang) {
        put(LANG, lang);
    }

    public String getLang() {
        return Objects.toString(get(LANG), null);
    }

    /**
     * An absent language yields an empty string rather than null, so the result can be compared
     * directly.
     */
    public String getLangLowerCase() {
        return Objects.toString(get(LANG), "").toLowerCase();
    }

}
