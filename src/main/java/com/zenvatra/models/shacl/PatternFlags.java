package com.zenvatra.models.shacl;

/**
 * The sh:flags node of a pattern; the value is already a Turtle string literal.
 */
public class PatternFlags extends ShaclValueNode {

    public PatternFlags(String value) {
        super(ShaclConstraint.FLAGS, value);
    }
}
