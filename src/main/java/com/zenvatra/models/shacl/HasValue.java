package com.zenvatra.models.shacl;

/**
 * The sh:hasValue node; the value is already in its Turtle form.
 */
public class HasValue extends ShaclValueNode {

    public HasValue(String value) {
        super(ShaclConstraint.HAS_VALUE, value);
    }
}
