package com.zenvatra.models.shacl;

/**
 * Renders as sh:or( [ ... ][ ... ] ) ; , at least one of its shapes must be met.
 */
public class Or extends ShaclContainerNode {

    public Or() {
        super("or", false);
    }

    public Or(ShaclNode shaclNode) {
        super("or", false, shaclNode);
    }
}
