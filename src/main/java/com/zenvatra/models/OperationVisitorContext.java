package com.zenvatra.models;

/**
 * The context passed along while an operation is visited.
 */
public interface OperationVisitorContext {

    Object getData();
}
