/*
 * Leaf node whose value is read from the given constraint context.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:minLength node.
 */
public class MinLength extends ShaclValueNode {

    public MinLength(ConstraintContext context) {
        super(ShaclConstraint.MIN_LENGTH, context);
    }
}
