package com.zenvatra.models.shacl;

/**
 * The sh:maxLength node.
 */
public class MaxLength extends ShaclValueNode {

    public MaxLength(ConstraintContext value) {
        super(ShaclConstraint.MAX_LENGTH, value);
    }
}
