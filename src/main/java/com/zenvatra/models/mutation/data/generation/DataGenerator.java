package com.zenvatra.models.mutation.data.generation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.extensions.OperationResponse;

/**
 * Generates data for an operation, e.g. values of a mutation that the caller did not give.
 * Implementations are found through ServiceLoader by {@link DataGenerators}.
 */
public interface DataGenerator {

    OperationResponse generate(Operation operation, DataGenerationContext context);
}
