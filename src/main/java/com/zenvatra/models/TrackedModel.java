package com.zenvatra.models;

/**
 * Interface for all tracked objects (i.e. can track internal data using a {@link ModelTracker})
 */
public interface TrackedModel {
    /**
     * Stops any tracking from this object onwards
     */
    void stopTracking();

    /**
     * Clears any current tracked information
     */
    void clearTrackedInformation();

    /**
     * Checks if the object is tracked
     * @param modelId Field Id to check
     * @return Boolean indicating if such a field was sent to the creation of this object
     */
    boolean isTracked(String modelId);
}
