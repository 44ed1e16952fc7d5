package com.zenvatra.models.shacl;

/**
 * A {@code ShaclContainerNode} that encloses the property declaration within a SHACL context
 */
public class Property extends ShaclContainerNode {

    public Property() {
        super("property", false);
    }

    /**
     * This is rendered as a bracketed blank node rather than the base class's list form. There is
     * no empty check here, so no sub-nodes gives sh:property[  ] .
     */
    @Override
    public String toTurtle() {
        StringBuilder builder = new StringBuilder();
        builder.append("sh").append(":").append(this.getName()).append("[ ");
        // Each sub-node's Turtle supplies its own trailing " ; " separator.
        this.getSubNodes().forEach(subNode -> builder.append(subNode.toTurtle()));
        builder.append(" ]");
        return builder.toString();
    }
}
