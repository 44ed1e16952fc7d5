package com.zenvatra.soaas.common.connection;

/**
 * Descriptor of the place data is fetched from.
 */
public interface Endpoint {
}
