package com.zenvatra.soaas.common.concurrent;

/**
 * Result of one worker call of {@link ExecutionTree}.
 *
 * @param <D> the data type
 */
public interface ExecutionResponse<D> {

    /**
     * @return the data, or null when there is none
     */
    D getData();

    /**
     * @return the error, or null on success
     */
    Throwable getError();
}
