package com.zenvatra.soaas.common.rdf;

/**
 * Reader of stored values, set on the data for values in a format other than the default one.
 */
public interface ValueReader {
}
