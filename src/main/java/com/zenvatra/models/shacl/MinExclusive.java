package com.zenvatra.models.shacl;

/**
 * The sh:minExclusive node; the value is an RDF literal printed in its Turtle form.
 */
public class MinExclusive extends ShaclValueNode {

    public MinExclusive(ConstraintContext context) {
        super(ShaclConstraint.MIN_EXCLUSIVE, context);
    }
}
