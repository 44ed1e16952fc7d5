/*
 * Leaf node holding the property path text and printing it after sh:path; unlike ShaclValueNode,
 * its value must be a String.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:path node of a property shape, e.g. sh:path ex:name ; .
 */
public class Path implements ShaclNode {
    private String value;

    public Path(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return "path";
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void addValues(Object value) {
        // A non-String value throws ClassCastException here.
        this.value = (String) value;
    }

    @Override
    public String toTurtle() {
        return "sh:path " + value + " ; ";
    }
}
