/*
 * Kinds of operation; isMutation is true for every kind but QUERY.
 */
package com.zenvatra.models;

public enum OperationType {

    QUERY,
    CREATE,
    UPDATE,
    DELETE;

    public boolean isMutation() {
        return !this.equals(QUERY);
    }

}
