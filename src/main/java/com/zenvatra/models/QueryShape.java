package com.zenvatra.models;

/**
 * A named query of a schema; its root shape is resolved when the GraphQL schema is built.
 */
public class QueryShape {

    private Shape rootShape;

    public Shape getRootShape() {
        return rootShape;
    }

    public void setRootShape(Shape rootShape) {
        this.rootShape = rootShape;
    }
}
