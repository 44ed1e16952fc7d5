package com.zenvatra.models.shacl;

/**
 * The sh:node node referring to the shape of an object range, e.g. sh:node ex:PersonRef ; .
 */
public class ShapeReference extends ShaclValueNode {

    public ShapeReference(ConstraintContext context) {
        super(ShaclConstraint.NODE, context);
    }
}
