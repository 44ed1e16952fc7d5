/*
 * Builds DELETE Change objects for the ids resolved from the field's arguments. The input maps are
 * never read; only their count and the matching metadata are used.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DeleteMutationArgumentParser {
    private final InputValueConverter valueConverter;
    private final ArgumentParserContext parserContext;

    public DeleteMutationArgumentParser(InputValueConverter valueConverter, ArgumentParserContext parserContext) {
        this.valueConverter = valueConverter;
        this.parserContext = parserContext;

        // Any operation other than DELETE is rejected.
        if (parserContext.getOperationType() != OperationType.DELETE) {
            throw new IllegalArgumentException("Passed none DELETE operation. Cannot process "
                    + parserContext.getOperationType() + " operations.");
        }
    }

    /**
     * Every resolved id gets a Change for each input object. Because the map is keyed by id, later
     * passes reuse the first Change, whose location comes from object 0. Example: two objects and
     * ids [a, b] give two Changes, both located at the first object. An empty mutationProps gives
     * no Changes, even when ids exist.
     */
    List<Change> readMutationDelete(List<Map<String, Object>> mutationProps, List<Map<String, Object>> metadata) {
        Shape type = parserContext.getContainingType();
        List<String> idList = parserContext.getArguments().resolveId();

        ErrorReporting reporter = new ErrorReporting();
        Map<String, Change> changes = new LinkedHashMap<>();
        for (int i = 0; i < mutationProps.size(); i ++) {
            // metadata is either empty or indexed in step with mutationProps.
            Map<String, Object> objectMetadata = metadata.isEmpty() ? Collections.emptyMap() : metadata.get(i);
            ErrorReporting errorReporting = reporter.newRootReporter(objectMetadata);
            idList.forEach(deleteId -> changes.computeIfAbsent(deleteId, createChange(type, errorReporting.getLocation())));
        }

        reporter.report();
        return new ArrayList<>(changes.values());
    }

    private Function<String, Change> createChange(Shape type, SourceLocation location) {
        return changeId -> new Change(changeId, OperationType.DELETE, type, location, valueConverter);
    }
}
