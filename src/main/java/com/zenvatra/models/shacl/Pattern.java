package com.zenvatra.models.shacl;

/**
 * The sh:pattern node; the value is already a Turtle string literal.
 */
public class Pattern extends ShaclValueNode {

    public Pattern(String value) {
        super(ShaclConstraint.PATTERN, value);
    }
}
