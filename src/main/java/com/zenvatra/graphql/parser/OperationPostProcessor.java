package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;

/**
 * Alternative to {@link com.zenvatra.graphql.parser.OperationPreProcessor}. While the preprocessor may mutate
 * initial gql query as it works on abstract syntax tree, the {@link OperationPostProcessor} should be
 * used to operate on analyzed operation
 */
public interface OperationPostProcessor {
    /**
     * Implementations change the given operation and its selections in place and return nothing.
     */
    void postProcess(Operation operationDefinition);
}
