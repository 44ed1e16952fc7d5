package com.zenvatra.models.shacl;

/**
 * The sh:minInclusive node; the value is an RDF literal printed in its Turtle form.
 */
public class MinInclusive extends ShaclValueNode {

    public MinInclusive(ConstraintContext context) {
        super(ShaclConstraint.MIN_INCLUSIVE, context);
    }
}
