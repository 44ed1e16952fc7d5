/*
 * Leaf node whose value is read from the given constraint context.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:maxLength node.
 */
public class MaxLength extends ShaclValueNode {

    public MaxLength(ConstraintContext context) {
        super(ShaclConstraint.MAX_LENGTH, context);
    }
}
