/*
 * Base for SHACL nodes that group other ShaclNode objects under one name and emit them together.
 * Sub-nodes are kept in insertion order. They can be added through the constructor, appendToNodes
 * or addValues, or replaced wholesale with setSubNodes. The isBlank flag decides at serialization
 * time whether the children are written bare or wrapped in an sh:<name> list of blank nodes.
 */
package com.zenvatra.models.shacl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ShaclContainerNode implements ShaclNode {
    private final String name;
    private final boolean isBlank;
    private List<ShaclNode> subNodes;

    protected ShaclContainerNode(String name, boolean isBlank) {
        this(name, isBlank, null);
    }

    public ShaclContainerNode(String name, boolean isBlank, ShaclNode shaclNode) {
        this.name = name;
        this.isBlank = isBlank;
        this.subNodes = new LinkedList<>();
        if (null != shaclNode)
            this.subNodes.add(shaclNode);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Replaces the list object itself, so later appendToNodes and addValues calls change the list
     * passed in here.
     */
    public void setSubNodes(List<ShaclNode> subNodes) {
        this.subNodes = subNodes;
    }

    public List<ShaclNode> getSubNodes() {
        return subNodes;
    }

    public boolean isBlank() {
        return this.isBlank;
    }

    /**
     * Sets a new Shacl Subnode. This can be used either to initialize a first value with this method
     * or to add a new Shacl Node to an already existing SHACL container
     *
     * @param newNode a subnode to be added to the list of subnodes
     * @return the updated list of subnodes
     */
    public List<ShaclNode> appendToNodes(ShaclNode newNode) {
        this.subNodes.add(newNode);
        return this.subNodes;
    }

    @Override
    public Object getValue() {
        // Groups child values by child name in first-seen order; two children sharing one name map
        // to a single key holding a two-element list.
        Map<String, List<Object>> values = new LinkedHashMap<>();
        this.subNodes.forEach(node ->
                values.computeIfAbsent(node.getName(), key -> new ArrayList<>()).add(node.getValue()));
        return values;
    }

    @Override
    public void addValues(Object value) {
        // Nested collections are walked recursively, so any depth is flattened into sub-nodes. A
        // non-node element throws, but only after the elements before it were already added.
        if (value instanceof ShaclNode) {
            this.subNodes.add((ShaclNode) value);
        } else if (value instanceof Collection) {
            ((Collection<Object>) value).forEach(this::addValues);
        } else {
            throw new IllegalArgumentException("Trying to insert a Non-SHACL node in a SHACL container");
        }
    }

    @Override
    public String toTurtle() {
        if (subNodes.isEmpty()) {
            throw new IllegalArgumentException("Empty SHACL container node detected.");
        } else if (isBlank) {
            return subNodes.stream().map(ShaclNode::toTurtle).collect(Collectors.joining(""));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("sh").append(":").append(this.getName());
            // Children A and B yield sh:<name>( [A][B] ) ; with each child rendered inside its own
            // pair of brackets.
            builder.append(subNodes.stream()
                    .map(ShaclNode::toTurtle)
                    .collect(Collectors.joining("][", "( [", "] ) ;")));
            return builder.toString();
        }
    }
}
