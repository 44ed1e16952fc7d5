package com.zenvatra.models.mutation.data.generation;

/**
 * What the host passes to the data generators of one operation.
 */
public interface DataGenerationContext {
}
