/*
 * Leaf node for the qualified maximum count, valued from the constraint context.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:qualifiedMaxCount node.
 */
public class QualifiedMaxCount extends ShaclValueNode {

    public QualifiedMaxCount(ConstraintContext context) {
        super(ShaclConstraint.QUALIFIED_MAX_COUNT, context);
    }
}
