package com.zenvatra.models.shacl;

/**
 * The sh:maxInclusive node; the value is an RDF literal printed in its Turtle form.
 */
public class MaxInclusive extends ShaclValueNode {

    public MaxInclusive(ConstraintContext context) {
        super(ShaclConstraint.MAX_INCLUSIVE, context);
    }
}
