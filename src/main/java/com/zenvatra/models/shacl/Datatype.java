package com.zenvatra.models.shacl;

/**
 * The sh:datatype node, e.g. sh:datatype xsd:string ; .
 */
public class Datatype extends ShaclValueNode {

    public Datatype(ConstraintContext value) {
        super(ShaclConstraint.DATATYPE, value);
    }
}
