/*
 * Fixed prefix-to-value table whose value is either an IRI string or a map holding an IRI under
 * the @id key plus an @type entry. getIri returns the IRI in both cases, reading the map entry
 * when the value is a map.
 */
package com.zenvatra.soaas.common;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public enum Namespace {
    ONT("ont", "http://zenvatra.com/ontology/"),
    ONTHATEOS("ont-hateos", "http://zenvatra.com/ontology/hateos/"),
    SO("so", "http://data.zenvatra.com/so/"),
    XSD("xsd", "http://www.w3.org/2001/XMLSchema#"),
    ID("id", "@id"),
    /**
     * ID must stay declared above these entries: its value is read while they are constructed, and
     * a constant declared later would still be null here.
     */
    HREF("href", mapOf(ID.getValue(), "ont-hateos:href", "@type", "xsd:string")),
    SOML("soml", mapOf(ID.getValue(), "ont:input", "@type", "xsd:string")),
    ONTERROR("ont-error", "http://zenvatra.com/ontology/error/"),
    ERROR("error", "http://data.zenvatra.com/error/"),
    CODE("code", mapOf(ID.getValue(), "ont-error:code", "@type", "xsd:string")),
    MESSAGE("message", mapOf(ID.getValue(), "ont-error:message", "@type", "xsd:string"));

    private final String prefix;
    private final Object value;

    Namespace(String prefix, Object value) {
        this.prefix = prefix;
        this.value = value;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final Object getValue() {
        return value;
    }

    public final String getIri() {
        if (value instanceof Map) {
            return (String) ((Map) value).get(ID.getValue());
        }
        return (String) value;
    }

    private static Map<String, Object> mapOf(Object... args) {
        Map<String, Object> map = new LinkedHashMap<>();
        assert args.length % 2 == 0;
        // Arguments alternate key and value, and the LinkedHashMap keeps their order, so HREF's
        // map holds @id first and then @type.
        for (int i = 0; i < args.length; i += 2)
            map.put((String) args[i], args[i + 1]);
        return map;
    }
}
