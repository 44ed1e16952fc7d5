package com.zenvatra.models.shacl;

/**
 * The sh:qualifiedMaxCount node.
 */
public class QualifiedMaxCount extends ShaclValueNode {

    public QualifiedMaxCount(ConstraintContext value) {
        super(ShaclConstraint.QUALIFIED_MAX_COUNT, value);
    }
}
