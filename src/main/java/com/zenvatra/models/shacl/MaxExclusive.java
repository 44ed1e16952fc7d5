package com.zenvatra.models.shacl;

/**
 * The sh:maxExclusive node; the value is an RDF literal printed in its Turtle form.
 */
public class MaxExclusive extends ShaclValueNode {

    public MaxExclusive(ConstraintContext context) {
        super(ShaclConstraint.MAX_EXCLUSIVE, context);
    }
}
