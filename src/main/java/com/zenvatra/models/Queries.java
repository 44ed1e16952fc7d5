package com.zenvatra.models;

import java.util.LinkedHashMap;

/**
 * The named queries of a schema, in declaration order. The target object of a query is the object
 * whose id is the capitalised query name.
 */
public class Queries extends LinkedHashMap<String, QueryShape> {
}
