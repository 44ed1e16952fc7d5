/*
 * Holds a single yes/no index flag, records each change to it in a model tracker, and renders it
 * as YAML. Equality and hash code depend only on the index value, so the tracker never affects
 * comparison.
 */
package com.zenvatra.models.search;

import com.zenvatra.models.ModelTracker;
import com.zenvatra.models.TrackedModel;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Objects;

public class SearchConfig implements TrackedModel, YamlRepresentable {

    public static final String INDEX_FIELD = "index";

    public enum Index {
        YES, NO;

        @Override
        public String toString() {
            // Lowercases the constant name, so YES prints as "yes" wherever the enum is turned
            // into text, as in the format call in toString below.
            return super.toString().toLowerCase();
        }
    }
    private Index index;
    private ModelTracker tracker = ModelTracker.tracked();

    public boolean isSearchable() {
        // A null index counts as not searchable.
        return Index.YES.equals(index);
    }

    public void setIndex(Index index) {
        this.index = index;
        // Records the new value, null included, under INDEX_FIELD in the current tracker; after
        // stopTracking, that is the tracker returned by disableTracking.
        tracker.trackValue(INDEX_FIELD, index);
    }

    public Index getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SearchConfig other = (SearchConfig) obj;
        return Objects.equals(index, other.index);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        return new YamlPrinter(configuration)
                .newLine()
                .addString(INDEX_FIELD, index, 4).asString();
    }

    @Override
    public String toString() {
        return String.format("{index=%s}", index);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public void stopTracking() {
        // Replaces the tracker instead of clearing it, so later setIndex calls reach the object
        // returned by disableTracking.
        tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }
}
