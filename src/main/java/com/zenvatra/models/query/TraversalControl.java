package com.zenvatra.models.query;

/**
 * What a visitor asks the traversal to do after visiting a node.
 */
public enum TraversalControl {
    /** Descend into the children of the node. */
    CONTINUE,
    /** Stop the whole pass. */
    QUIT,
    /** Restart the pass from the root on the changed tree. */
    RERUN,
    /** Skip the children of the node and carry on with its siblings. */
    CANCEL
}
