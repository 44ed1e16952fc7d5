/*
 * Records which named model fields were explicitly set. tracked() gives a mutable set-backed
 * tracker, notTracked() a shared tracker that records nothing, and disableTracking wraps a tracker
 * so later writes are ignored while lookups and key renames still reach the wrapped one.
 */
package com.zenvatra.models;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface ModelTracker {
    void trackValue(String name, Object value);
    void trackModelEntry(String name);
    boolean isTracked(String name);
    default void clear()  {}
    default boolean updateKey(String oldKey, String newKey) {
        return false;
    }

    static ModelTracker tracked() {
        return new ActiveModelTracker();
    }

    static ModelTracker notTracked() {
        return NoOpModelTracker.INSTANCE;
    }

    /**
     * Wraps at most once: an already read-only tracker is returned as is.
     */
    static ModelTracker disableTracking(ModelTracker tracker) {
        if (tracker instanceof ReadOnlyModelTracker) {
            return tracker;
        }
        return new ReadOnlyModelTracker(tracker);
    }

    class ActiveModelTracker implements ModelTracker {

        /**
         * Insertion-ordered names of the fields set so far.
         */
        private final Set<String> nodes = new LinkedHashSet<>();

        @Override
        public void trackValue(String name, Object value) {
            // A null value counts as not set, unlike trackModelEntry, which records the name
            // unconditionally.
            if (value != null) {
                nodes.add(name);
            }
        }

        @Override
        public void trackModelEntry(String name) {
            nodes.add(name);
        }

        @Override
        public boolean isTracked(String name) {
            return nodes.contains(name);
        }

        @Override
        public void clear() {
            nodes.clear();
        }

        @Override
        public boolean updateKey(String oldKey, String newKey) {
            // Renames only when both keys are non-blank and the old key was tracked; if the new
            // key is already present the old one is still removed and false is returned.
            if (StringUtils.isNotBlank(oldKey) && StringUtils.isNotBlank(newKey) && nodes.remove(oldKey)) {
                return nodes.add(newKey);
            }
            return false;
        }
    }


    class NoOpModelTracker implements ModelTracker {

        /**
         * Shared stateless instance; isTracked is false for every name.
         */
        public static final ModelTracker INSTANCE = new NoOpModelTracker();

        @Override
        public void trackValue(String name, Object value) {}

        @Override
        public void trackModelEntry(String name) {}

        @Override
        public boolean isTracked(String name) {
            return false;
        }
    }

    /**
     * clear falls through to the interface default and does nothing, so a frozen tracker keeps its
     * entries.
     */
    class ReadOnlyModelTracker implements ModelTracker {

        private final ModelTracker delegate;

        ReadOnlyModelTracker(ModelTracker delegate) {
            this.delegate = delegate;
        }

        @Override
        public void trackValue(String name, Object value) {}

        @Override
        public void trackModelEntry(String name) {}

        @Override
        public boolean isTracked(String name) {
            return delegate.isTracked(name);
        }

        @Override
        public boolean updateKey(String oldKey, String newKey) {
            return delegate.updateKey(oldKey, newKey);
        }
    }
}
