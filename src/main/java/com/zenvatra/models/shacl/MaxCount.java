/*
 * A sh:maxCount node that hands its int bound to ShaclValueNode under MAX_COUNT.
 */
package com.zenvatra.models.shacl;

/**
 * The sh:maxCount node.
 */
public class MaxCount extends ShaclValueNode {

    public MaxCount(int value) {
        super(ShaclConstraint.MAX_COUNT, value);
    }
}
