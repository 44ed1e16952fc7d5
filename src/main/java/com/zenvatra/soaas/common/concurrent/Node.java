package com.zenvatra.soaas.common.concurrent;

import java.util.Collection;

/**
 * One node of the work tree run by {@link ExecutionTree}.
 *
 * @param <N> the node implementation type
 */
public interface Node<N extends Node<N>> {

    /**
     * @return true for a node without parent; such nodes are started first
     */
    boolean isRootNode();

    /**
     * @return the direct children, never null
     */
    Collection<N> getNodes();
}
