/*
 * Gathers data for an operation from every DataGenerator found through ServiceLoader and merges
 * their responses into one OperationResponse. The generator list is loaded on the first generate
 * call and reused after that.
 */
package com.zenvatra.models.mutation.data.generation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.extensions.OperationResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataGenerators {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataGenerators.class);

    private List<DataGenerator> generators;

    public OperationResponse generate(Operation operation, DataGenerationContext ctx) {
        // The reduction starts from a fresh OperationResponse, so with no generators an empty
        // response is returned.
        return getGenerators().stream()
                .map(generator -> generator.generate(operation, ctx))
                .reduce(new OperationResponse(), OperationResponse::addAll);
    }

    private List<DataGenerator> getGenerators() {
        if (generators == null) {
            List<DataGenerator> extensions = new ArrayList<>();
            ServiceLoader.load(DataGenerator.class).forEach(extensions::add);

            LOGGER.trace("Loaded {} extensions are: {}", DataGenerator.class.getName(), extensions);
            generators = Collections.unmodifiableList(extensions);
        }
        return generators;
    }
}
