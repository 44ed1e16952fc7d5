/*
 * Leaf node taking its minimum count directly as an int.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:minCount node.
 */
public class MinCount extends ShaclValueNode {

    public MinCount(int value) {
        super(ShaclConstraint.MIN_COUNT, value);
    }
}
