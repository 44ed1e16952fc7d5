/*
 * Keeps scalar type definitions by name in insertion order and acts as the lookup table each
 * ScalarType uses to resolve its union members. put names each value after its key, links it back
 * to this map and records the key in the tracker, and merge records merged keys the same way.
 * Tracking control cascades from the map to every contained type. expand should run once all types
 * are present, since union names are resolved against the map's current contents.
 */
package com.zenvatra.models;

import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ScalarTypes extends LinkedHashMap<String, ScalarType> implements TrackedModel, YamlRepresentable, ContainedIn<SomlSchema> {

    /**
     * Names of built-in scalar types; STRING and IRI are the names ScalarType.treatedAsString
     * checks.
     */
    public static final String IRI = "iri";
    public static final String STRING = "string";
    public static final String LANG_STRING = "langString";
    public static final String INTEGER = "integer";
    public static final String INT = "int";
    public static final String LONG = "long";
    public static final String SHORT = "short";
    public static final String BYTE = "byte";
    public static final String BOOLEAN = "boolean";
    public static final String DOUBLE = "double";
    public static final String DECIMAL = "decimal";
    public static final String FLOAT = "float";
    public static final String UNSIGNED_LONG = "unsignedLong";
    public static final String UNSIGNED_INT = "unsignedInt";
    public static final String UNSIGNED_SHORT = "unsignedShort";
    public static final String UNSIGNED_BYTE = "unsignedByte";
    public static final String POSITIVE_INTEGER = "positiveInteger";
    public static final String NON_POSITIVE_INTEGER = "nonPositiveInteger";
    public static final String NEGATIVE_INTEGER = "negativeInteger";
    public static final String NON_NEGATIVE_INTEGER = "nonNegativeInteger";
    public static final String NEGATIVE_FLOAT = "negativeFloat";
    public static final String NON_NEGATIVE_FLOAT = "nonNegativeFloat";
    public static final String POSITIVE_FLOAT = "positiveFloat";
    public static final String NON_POSITIVE_FLOAT = "nonPositiveFloat";
    public static final String YEAR = "year";
    public static final String YEAR_MONTH = "yearMonth";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATE_TIME = "dateTime";

    private transient SomlSchema containedIn;
    private ModelTracker tracker = ModelTracker.notTracked();

    /**
     * Creates an empty map which tracks object modifications.
     */
    public ScalarTypes() {
        tracker = ModelTracker.tracked();
    }

    /**
     * Allows for internal instantiation without tracking.
     */
    public ScalarTypes(boolean notTracked) {
        // No tracking
    }

    public Map<String, String> toGraphQlTypeMapping() {
        return entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getGraphql()));
    }

    public Map<String, String> toXsdTypeMapping() {
        // Types without an rdf value are left out, so a type with only a graphql name does not
        // appear.
        return entrySet().stream().filter(entry -> entry.getValue().getRdf() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getRdf()));
    }

    @Override
    public ScalarType put(String key, ScalarType value) {
        ScalarType scalarType = value;
        // A null value becomes an untracked empty ScalarType, so every key added through put maps
        // to an object carrying its name and container.
        if (scalarType == null) {
            scalarType = new ScalarType(true);
        }
        scalarType.setName(key);
        scalarType.setContainedIn(this);
        this.tracker.trackModelEntry(key);
        return super.put(key, scalarType);
    }

    public void merge(ScalarTypes scalars) {
        // Entries whose keys are already present are replaced by the merged ones, and every merged
        // key is then marked as tracked.
        this.putAll(scalars);
        scalars.keySet().forEach(this.tracker::trackModelEntry);
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
        // Contained types stop tracking too, so none keeps recording after the map does.
        this.values().forEach(ScalarType::stopTracking);
    }

    @Override
    public void clearTrackedInformation() {
        this.tracker.clear();
        this.values().forEach(ScalarType::clearTrackedInformation);
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        return new YamlPrinter(configuration)//
                .addMap("types", this, this::isTracked)//
                .asString();
    }

    public void setContainedIn(SomlSchema containedIn) {
        this.containedIn = containedIn;
    }

    @Override
    public SomlSchema getContainedIn() {
        return containedIn;
    }

    void expand() {
        // Each type looks up its union names here, so a type added after this call has no effect
        // on unions resolved earlier.
        for (ScalarType scalarType : this.values()) {
            scalarType.expand();
        }
    }
}
