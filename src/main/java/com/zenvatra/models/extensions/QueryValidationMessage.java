/*
 * Extends the operation message with the source locations it refers to, and turns it into a map
 * keyed by message and locations. The static factories resolve a template with its arguments
 * through ErrorMessages.get and set ERROR or FATAL severity. That map is the value behind the JSON
 * string form, equality and hashing. Two messages are therefore equal when their severity, text
 * and non-null locations match, in order.
 */
package com.zenvatra.models.extensions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.query.SourceLocation;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class QueryValidationMessage extends OperationResponse.OperationMessage {
    private final Collection<SourceLocation> sourceLocations;
    /**
     * One Jackson mapper shared by all instances, used both to write and to read the JSON form.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Target type for reading, so the parsed top-level JSON object comes back as an
     * insertion-ordered map.
     */
    private static final TypeReference<LinkedHashMap<String,Object>> typeRef = new TypeReference<LinkedHashMap<String,Object>>() {};

    public QueryValidationMessage(Severity severity, String message, Collection<SourceLocation> sourceLocations) {
        super(severity, message);
        this.sourceLocations = sourceLocations;
    }

    public static QueryValidationMessage error(SourceLocation sourceLocation, String template, Object... args) {
        // A single location is wrapped in a singleton set. A null location survives here and is
        // dropped later by getLocations.
        return addMessage(Severity.ERROR, Collections.singleton(sourceLocation), template, args);
    }

    public static QueryValidationMessage error(Collection<SourceLocation> sourceLocations, String template, Object... args) {
        return addMessage(Severity.ERROR, sourceLocations, template, args);
    }

    public static QueryValidationMessage fatal(SourceLocation sourceLocation, String template, Object... args) {
        return addMessage(Severity.FATAL, Collections.singleton(sourceLocation), template, args);
    }

    public static QueryValidationMessage fatal(Collection<SourceLocation> sourceLocations, String template, Object... args) {
        return addMessage(Severity.FATAL, sourceLocations, template, args);
    }

    public static QueryValidationMessage addMessage(Severity severity, Collection<SourceLocation> locations, String template, Object... args) {
        return new QueryValidationMessage(severity, ErrorMessages.get(template, args), locations);
    }

    @Override
    public Serializable serialize() {
        LinkedHashMap<String, Object> response = new LinkedHashMap<>(4);
        // super.toString gives "SEVERITY: text", for example "ERROR: bad field".
        response.put("message", super.toString());
        response.put("locations", getLocations());
        return response;
    }

    public String toSerializedString() {
        try {
            return mapper.writer().writeValueAsString(serialize());
        } catch (JsonProcessingException jpe) {
            // Falls back to the map's own toString when Jackson cannot write it.
            return serialize().toString();
        }
    }
    public static Serializable serializeFromSerializedString(String serialized) throws IOException {
        // Returns a plain map, not a QueryValidationMessage.
        return mapper.readValue(serialized, typeRef);
    }

    private List<Map<String, Object>> getLocations() {
        return sourceLocations.stream()
                .filter(Objects::nonNull)
                .map(SourceLocation::toMap)
                .collect(Collectors.toList());
    }

    @Override public int hashCode() {
        // Recomputes the map on every call, so hashing agrees with equals.
        return Objects.hash(serialize());
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QueryValidationMessage other = (QueryValidationMessage) obj;
        return Objects.equals(serialize(), other.serialize());
    }
}
