package com.zenvatra.models.shacl;

/**
 * Renders as sh:and( [ ... ][ ... ] ) ; , all of its shapes must be met.
 */
public class And extends ShaclContainerNode {

    public And() {
        super("and", false);
    }
}
