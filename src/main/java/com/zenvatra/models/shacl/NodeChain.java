package com.zenvatra.models.shacl;

/**
 * A blank container: its sub-nodes are printed one after the other, forming the body of a single
 * shape, e.g. sh:path rdf:type ; sh:hasValue ex:Person ; .
 */
public class NodeChain extends ShaclContainerNode {

    public NodeChain() {
        super("nodeChain", true);
    }
}
