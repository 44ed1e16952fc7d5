package com.zenvatra.models;

/**
 * A model part that knows the model it belongs to.
 *
 * @param <T> the type of the containing model
 */
public interface ContainedIn<T> {

    T getContainedIn();
}
