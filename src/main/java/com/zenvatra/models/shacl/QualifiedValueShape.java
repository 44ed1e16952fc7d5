package com.zenvatra.models.shacl;

/**
 * This relies on the base toTurtle, so it renders as sh:qualifiedValueShape( [ ... ] ) ; .
 */
public class QualifiedValueShape extends ShaclContainerNode implements ShaclNode {
    public QualifiedValueShape() {
        super(ShaclConstraint.QUALIFIED_VALUE_SHAPE.getLocalName(), false);
    }
}
