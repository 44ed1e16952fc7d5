package com.zenvatra.soaas.common.rdf;

/**
 * Default reader: values are taken as stored.
 */
public class SimpleValueReader implements ValueReader {

    public static final SimpleValueReader INSTANCE = new SimpleValueReader();
}
