package com.zenvatra.models.query;

import com.zenvatra.models.Operation;

import java.util.List;

public interface QueryParser {

    /**
     * Returns only the first operation, with no root shape and empty variables. Throws if the
     * parser returns no operations.
     */
    default <O extends Operation> O parse(Object query) {
        return (O) parse(query, null, new Variables()).get(0);
    }

    /**
     * Some GraphQL queries can contain several operations. Call of this method intends
     * to parse the entire GraphQL query containing several operations and return all parsed operations.
     */
    List<Operation> parse(Object query, String rootShape, Variables variables);
}
