/*
 * Leaf node for the qualified minimum count, valued from the constraint context.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:qualifiedMinCount node.
 */
public class QualifiedMinCount extends ShaclValueNode {

    public QualifiedMinCount(ConstraintContext context) {
        super(ShaclConstraint.QUALIFIED_MIN_COUNT, context);
    }
}
