/*
 * Parses the "objects" argument of a mutation into Change objects. The argument is normalized to a
 * list of maps, and the node's metadata is split into one map per item. Both go to the update,
 * create or delete parser chosen by the operation type. Each resulting Change then drops repeated
 * property changes.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.InputValueConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class MutationArgumentParser implements ArgumentParser {

    private final InputValueConverter valueConverter;

    public MutationArgumentParser(InputValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    @Override
    public Object parseArgument(Object argValues, ArgumentParserContext parserContext) {
        List<Map<String, Object>> mutationProps = convertArgumentToList(argValues);
        List<Map<String, Object>> metadata = convertMetadata(parserContext.getMetadata(), mutationProps.size());

        List<Change> resultChanges;
        OperationType operationType = parserContext.getOperationType();
        if (operationType == OperationType.UPDATE) {
            UpdateMutationArgumentParser updateParser = new UpdateMutationArgumentParser(valueConverter, parserContext);
            resultChanges = updateParser.readMutationUpdate(mutationProps, metadata);
        } else if (operationType == OperationType.CREATE) {
            CreateMutationArgumentParser createParser = new CreateMutationArgumentParser(valueConverter, parserContext);
            resultChanges = createParser.readMutationCreate(mutationProps, metadata);
        } else {
            DeleteMutationArgumentParser deleteParser = new DeleteMutationArgumentParser(valueConverter, parserContext);
            resultChanges = deleteParser.readMutationDelete(mutationProps, metadata);
        }
        // removeDuplicateChanges() runs once per change, so repeats are detected within a single
        // Change and not across changes.
        resultChanges.forEach(change -> change.transformChanges(removeDuplicateChanges()));

        return resultChanges;
    }

    private List<Map<String, Object>> convertArgumentToList(Object argValues) {
        List<Map<String, Object>> mutationProps;

        // An empty list, an empty map or any other type is rejected with an
        // IllegalArgumentException.
        if (argValues instanceof List && !((List) argValues).isEmpty()) {
            mutationProps = (List<Map<String, Object>>) argValues;
        } else if (argValues instanceof Map && !((Map<String, Object>) argValues).isEmpty()) {
            mutationProps = Collections.singletonList((Map<String, Object>) argValues);
        } else {
            throw new IllegalArgumentException("Invalid mutation. A mutation must contain at least one change.");
        }
        return mutationProps;
    }

    /**
     * Repeats are judged by PropertyChange equality; the operator returns null for any change
     * equal to one already seen.
     */
    private static UnaryOperator<PropertyChange> removeDuplicateChanges() {
        Set<PropertyChange> uniqueChanges = new HashSet<>();
        return change -> {
            if (uniqueChanges.contains(change)) {
                return null;
            } else {
                uniqueChanges.add(change);
                return change;
            }
        };
    }

    /**
     * Metadata keyed by item index is split in key order. For example, {"sourceLocation": ...,
     * "0": {...}, "1": {...}} with two values gives the two inner maps, while three values throw.
     * Only the first remaining key is tested; if it is not numeric, the whole original map,
     * sourceLocation included, becomes the single entry. A null map, or one holding only
     * sourceLocation, gives an empty list.
     */
    private List<Map<String, Object>> convertMetadata(Map<String, Object> metadata, int valuesSize) {
        if (metadata == null) {
            return Collections.emptyList();
        }

        // The copy keeps the source map's iteration order and leaves the caller's metadata
        // unchanged.
        Map<String, Object> copy = new LinkedHashMap<>(metadata);
        copy.remove("sourceLocation");
        if (!copy.isEmpty()) {
            String next = copy.keySet().iterator().next();
            try {
                Integer.valueOf(next);
            } catch (NumberFormatException nfe) {
                // if the id is not a number there probably is only one entry for this id
                return Collections.singletonList(metadata);
            }
        }
        if (!copy.isEmpty() && copy.size() != valuesSize) {
            throw new IllegalArgumentException("Metadata and value size are different.");
        }

        return copy.values().stream().map(val -> (Map<String, Object>) val)
                .collect(Collectors.toList());

    }

    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser("objects", this);
    }
}
