package com.zenvatra.models.query;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Stream;

/**
 * The path from the root to the node being visited. The visited node is already on the path when
 * the visitor runs.
 */
public class ExpressionTraverserContext implements ExpressionVisitorContext {

    private final Deque<ExpressionValue<?>> path = new ArrayDeque<>();

    public void push(ExpressionValue<?> node) {
        path.push(node);
    }

    public ExpressionValue<?> pop() {
        return path.pop();
    }

    /**
     * The nodes on the path, nearest first.
     */
    public Stream<ExpressionValue<?>> getPath() {
        return path.stream();
    }
}
