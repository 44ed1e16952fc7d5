package com.zenvatra.soaas.common.connection;

/**
 * Provides the endpoint where data can be fetched from.
 */
public interface EndpointProvider {
    Endpoint getEndpoint();
}
