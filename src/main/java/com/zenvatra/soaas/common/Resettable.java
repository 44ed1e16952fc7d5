package com.zenvatra.soaas.common;

/**
 * Contract of an object that can be deallocated and made ready for reuse as a new object
 */
public interface Resettable {

    /**
     * Clears the object from memory state and allocated resources.
     */
    void reset();
}
