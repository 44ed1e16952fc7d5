/*
 * Holds a schema's special prefix entries as a string map keyed by the six constants, with
 * Optional getters and a Turtle rendering. A ModelTracker records which keys arrive through put or
 * merge; the no-argument constructor tracks, while the boolean one keeps the not-tracked default.
 * SomlSchemaParser merges user entries into the base instance, and sanitize hands the results of
 * sanitizeMap to the tracker.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Details about special entries of a Schema.
 */

public class SpecialPrefixes extends LinkedHashMap<String, String> implements TrackedModel, Sanitizable {

    /**
     * Key of the base IRI.
     **/
    public static final String BASE_IRI = "base_iri";

    /**
     * Key of the ontology IRI.
     **/
    public static final String ONTOLOGY_IRI = "ontology_iri";

    /**
     * Key of the vocabulary IRI.
     **/
    public static final String VOCAB_IRI = "vocab_iri";

    /**
     * Key of the vocabulary prefix.
     **/
    public static final String VOCAB_PREFIX = "vocab_prefix";

    /**
     * Key of the shape IRI.
     **/
    public static final String SHAPE_IRI = "shape_iri";

    /**
     * Key of the shape prefix.
     **/
    public static final String SHAPE_PREFIX = "shape_prefix";

    /**
     * Holds the six special keys; it is built with toSet, so its iteration order is unspecified.
     */
    public static final Set<String> ALL = Collections.unmodifiableSet(Stream.of(
            BASE_IRI, ONTOLOGY_IRI, VOCAB_PREFIX, VOCAB_IRI, SHAPE_IRI, SHAPE_PREFIX).collect(Collectors.toSet())
    );

    /**
     * Tracker used to keep track of the content. Not tracked when created with the boolean constructor
     */
    private transient ModelTracker tracker = ModelTracker.notTracked();

    public SpecialPrefixes() {
        this.tracker = ModelTracker.tracked();
    }

    /**
     * The flag is never read; this constructor differs only by keeping the not-tracked default
     * tracker.
     */
    public SpecialPrefixes(boolean untracked) {
    }

    /**
     * Each getter is empty when its key is missing or mapped to null.
     */
    public Optional<String> getBaseIri() {
        return Optional.ofNullable(get(BASE_IRI));
    }

    public Optional<String> getOntologyIri() {
        return Optional.ofNullable(get(ONTOLOGY_IRI));
    }

    public Optional<String> getVocabIri() {
        return Optional.ofNullable(get(VOCAB_IRI));
    }

    public Optional<String> getVocabPrefix() {
        return Optional.ofNullable(get(VOCAB_PREFIX));
    }

    public Optional<String> getShapeIri() {
        return Optional.ofNullable(get(SHAPE_IRI));
    }

    public Optional<String> getShapePrefix() {
        return Optional.ofNullable(get(SHAPE_PREFIX));
    }

    /**
     * Compares only the six special keys, so any other map entries are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpecialPrefixes)) {
            return false;
        }
        SpecialPrefixes that = (SpecialPrefixes) obj;
        return Objects.equals(this.getBaseIri(), that.getBaseIri()) &&
                Objects.equals(this.getOntologyIri(), that.getOntologyIri()) &&
                Objects.equals(this.getVocabIri(), that.getVocabIri()) &&
                Objects.equals(this.getVocabPrefix(), that.getVocabPrefix()) &&
                Objects.equals(this.getShapeIri(), that.getShapeIri()) &&
                Objects.equals(this.getShapePrefix(), that.getShapePrefix());
    }

    /**
     * Hashes four of the six compared values, so objects that are equal under equals still get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getBaseIri(), getOntologyIri(), getVocabIri(), getShapeIri());
    }

    /**
     * putAll lets incoming values replace existing ones under the same key, and each incoming key
     * is then recorded with trackModelEntry.
     */
    void merge(SpecialPrefixes specialPrefixes) {
        this.putAll(specialPrefixes);
        specialPrefixes.keySet().forEach(tracker::trackModelEntry);
    }

    /**
     * Every put records the key and value in the tracker before storing them.
     */
    @Override
    public String put(String key, String value) {
        tracker.trackValue(key, value);
        return super.put(key, value);
    }

    @Override
    public void stopTracking() {
        this.tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    @Override
    public void sanitize(Context context) {
        // Each result of sanitizeMap on this map goes to tracker.updateKey, so tracking follows
        // the sanitized entries.
        SchemaSanitizerUtils.sanitizeMap(this, context.getOperationReport()).forEach(tracker::updateKey);
    }

    String toTurtle() {
        Map<String, String> specialPfxMap = new LinkedHashMap<>();

        getBaseIri().ifPresent(base -> specialPfxMap.put("", base));
        getVocabPrefix().ifPresent(voc -> specialPfxMap.put(voc,
                getVocabIri().orElseThrow(() -> new IllegalArgumentException("Vocab prefix set, but vocab IRI is null!"))));
        // All entries share one map, so a shape prefix equal to the vocab prefix replaces the
        // vocab IRI, and an empty vocab or shape prefix replaces the base entry.
        getShapePrefix().ifPresent(shapePrefix -> specialPfxMap.put(shapePrefix,
                getShapeIri().orElseThrow(() -> new IllegalArgumentException("Shape prefix set, but shape IRI is null!"))));

        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> prefixPair: specialPfxMap.entrySet()) {
            builder.append("@prefix ").
                    append(prefixPair.getKey()).
                    append(": <").
                    append(prefixPair.getValue()).
                    append("> .\n");
        }

        return builder.toString();
    }
}
