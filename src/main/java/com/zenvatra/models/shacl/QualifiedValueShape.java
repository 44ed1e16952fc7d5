package com.zenvatra.models.shacl;

import java.util.stream.Collectors;

/**
 * Renders as sh:qualifiedValueShape [ ... ] ; , the value is the shape itself, not a list.
 */
public class QualifiedValueShape extends ShaclContainerNode implements ShaclNode {
    public QualifiedValueShape() {
        super(ShaclConstraint.QUALIFIED_VALUE_SHAPE.getLocalName(), false);
    }

    @Override
    public String toTurtle() {
        return getSubNodes().stream()
                .map(ShaclNode::toTurtle)
                .collect(Collectors.joining("", "sh:" + getName() + " [ ", "] ;"));
    }
}
