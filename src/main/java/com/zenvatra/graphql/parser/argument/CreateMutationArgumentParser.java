/*
 * Turns create-mutation input maps into CREATE Change objects. readMutationCreate takes each
 * top-level object's id, or a random one, and readMutationProperties sorts each property. Scalar
 * values become property changes. Maps or lists of maps become nested Changes, linked to their
 * parent through preconditions and referenced from it by id. A nested "where" becomes a
 * type-restricted object filter. All changes share one id-keyed LinkedHashMap, so output order
 * follows creation order, and errors collected in ErrorReporting are passed to report once after
 * every object is read.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CreateMutationArgumentParser {
    private final InputValueConverter valueConverter;
    private final ArgumentParserContext parserContext;
    private final SomlSchema schema;
    private final Prefixes prefixes;
    private final LiteralValueHandler literalHandler;

    /**
     * The containing type is dereferenced to reach the schema before the operation-type check, so
     * it must be non-null; any non-CREATE operation then raises IllegalArgumentException.
     */
    public CreateMutationArgumentParser(InputValueConverter valueConverter, ArgumentParserContext parserContext) {
        this.valueConverter = valueConverter;
        this.parserContext = parserContext;
        this.schema = parserContext.getContainingType().getContainedIn().getContainedIn();
        this.prefixes = this.schema.getPrefixes();
        this.literalHandler = new LiteralValueHandler(schema, parserContext);

        if (parserContext.getOperationType() != OperationType.CREATE) {
            throw new IllegalArgumentException("Passed none CREATE operation. Cannot process "
                    + parserContext.getOperationType() + " operations.");
        }
    }

    /**
     * metadata is either empty or indexed in step with mutationProps, so a non-empty list needs at
     * least as many entries as there are objects.
     */
    List<Change> readMutationCreate(List<Map<String, Object>> mutationProps, List<Map<String, Object>> metadata) {
        Map<String, Change> changes = new LinkedHashMap<>();
        Shape type = parserContext.getContainingType();

        ErrorReporting reporter = new ErrorReporting();
        for (int i = 0; i < mutationProps.size(); i++) {
            Map<String, Object> propertiesMap = mutationProps.get(i);
            Map<String, Object> objectMetadata = metadata.isEmpty() ? Collections.emptyMap() : metadata.get(i);
            ErrorReporting errorReporting = reporter.newRootReporter(objectMetadata);
            // The id is removed from the caller's map so it is not read as a property. A repeated
            // top-level id reuses the existing Change: [{id:"a", name:x}, {id:"a", age:3}] gives
            // one Change "a" holding both properties.
            String id = Objects.toString(propertiesMap.remove("id"), ReferenceId.randomId());
            Change change = changes.computeIfAbsent(id, createChange(type, errorReporting.getLocation()));
            readMutationProperties(errorReporting, changes, change, propertiesMap, type);
        }

        reporter.report();
        return new ArrayList<>(changes.values());
    }

    /**
     * Property names go through nameToShortIri before lookup. A value that belongs to no scalar
     * property and is neither a map nor a non-empty list starting with a map raises
     * IllegalArgumentException.
     */
    private void readMutationProperties(ErrorReporting errorReporting, Map<String, Change> changes, Change change,
                                        Map<String, Object> argValues, Shape type) {
        for (Map.Entry<String, Object> singleValue : argValues.entrySet()) {
            String argumentName = singleValue.getKey();
            Object convertedValue = singleValue.getValue();
            Optional<PropertyShape> property = type.getProperty(prefixes.nameToShortIri(argumentName));
            ErrorReporting reporting = errorReporting.stepIn(argumentName);
            if (property.filter(PropertyShape::isScalarType).isPresent()) {
                addPropertyChange(change, argumentName, convertedValue, reporting);
            } else {
                if (isNestedMutation(convertedValue)) {
                    List<String> idList = new ArrayList<>();
                    if (convertedValue instanceof Map) {
                        idList = addNestedChange(argumentName, reporting, changes, change, (Map<String, Object>) convertedValue);
                    } else {
                        // Only the first element was checked by isNestedMutation, so every element
                        // is cast to a map as it is read.
                        List<Map<String, Object>> values = (List) convertedValue;
                        for (int i = 0; i < values.size(); i++) {
                            Map<String, Object> nestedObject = values.get(i);
                            ErrorReporting nextReporting = reporting.stepIn(i);
                            idList.addAll(addNestedChange(argumentName, nextReporting, changes, change, nestedObject));
                        }
                    }
                    // The parent records each nested object's id, or each given id, as a value of
                    // this property.
                    idList.forEach(id -> addPropertyChange(change, argumentName, id, reporting));
                } else {
                    throw new IllegalArgumentException("Unknown property " + argumentName);
                }
            }
        }
    }

    /**
     * An empty list is not treated as nested, so it reaches the "Unknown property" exception when
     * the property is not scalar.
     */
    private boolean isNestedMutation(Object mutationValue) {
        return (mutationValue instanceof List && !((List) mutationValue).isEmpty()
                && ((List) mutationValue).get(0) instanceof Map) || mutationValue instanceof Map;
    }

    /**
     * The reserved keys "ids" (a collection or a single string; anything else is ignored) and
     * "where" are removed first. Every remaining key is treated as a type name, run through
     * nameToShortIri and capitalised, and holds one object or a list of objects of that type.
     */
    private List<String> addNestedChange(String propertyName, ErrorReporting errorReporting,
                                         Map<String, Change> changes, Change change, Map<String, Object> nestedObjectMap) {
        List<String> idList = new ArrayList<>();

        Object ids = nestedObjectMap.remove("ids");
        if (ids != null) {
            if (ids instanceof Collection) {
                idList.addAll((Collection<String>) ids);
            } else if (ids instanceof String) {
                idList.add((String) ids);
            }
        }

        Object where = nestedObjectMap.remove("where");
        if (where != null) {
            parseNestedFilter(propertyName, change, where, errorReporting);
        }

        for (Map.Entry<String, Object> nestedOfType : nestedObjectMap.entrySet()) {
            String type = StringUtils.capitalize(prefixes.nameToShortIri(nestedOfType.getKey()));
            ErrorReporting reporting = errorReporting.stepIn(nestedOfType.getKey());
            if (nestedOfType.getValue() instanceof List) {
                int idx = 0;
                for (Object nestedObject : (List) nestedOfType.getValue()) {
                    parseNestedObject(reporting.stepIn(idx++), changes, change, type, propertyName, (Map<String, Object>) nestedObject)
                            .ifPresent(idList::add);
                }
            } else {
                parseNestedObject(reporting, changes, change, type, propertyName, (Map<String, Object>) nestedOfType.getValue())
                        .ifPresent(idList::add);
            }
        }

        return idList;
    }

    private Optional<String> parseNestedObject(ErrorReporting errorReporting, Map<String, Change> changes,
                                               Change change, String type, String propertyName, Map<String, Object> propertyMap) {
        Shape nestedShape = schema.getObjects().get(type);
        String id = ObjectsUtil.getOrDefaultGet(propertyMap.remove("id"), ReferenceId::randomId).toString();
        // A nested id already in use is reported as a duplicate, and no id is returned, so the
        // parent gets no reference to that object.
        if (changes.containsKey(id)) {
            errorReporting.addErrorMessage("mutation.create.duplicateId", id);
            return Optional.empty();
        } else {
            PropertyShape property = change.getShape().getPropertyOrFail(prefixes.nameToShortIri(propertyName));
            Change nestedChange = changes.computeIfAbsent(id, createChange(nestedShape, errorReporting.getLocation()));
            // The nested change points back to its parent change and the linking property; the
            // last two precondition arguments stay null.
            nestedChange.setPreconditions(new ChangePreconditions(change, property, null, null));
            // Recursion shares the same changes map, so ids are checked across every level of
            // nesting.
            readMutationProperties(errorReporting, changes, nestedChange, propertyMap, nestedShape);
            return Optional.of(id);
        }
    }

    /**
     * A missing property records a nonFilterableProperty error and adds no filter. Otherwise the
     * user filter is wrapped in an AND with a type restriction. For a range shape with types [T],
     * where {name: {EQ: "x"}} becomes {AND: [{type: {IN: [T]}}, {name: {EQ: "x"}}]}. An abstract
     * range uses the types of all its subtypes instead. The combined filter is parsed as a "where"
     * argument against the range shape.
     */
    private void parseNestedFilter(String argName, Change change, Object where, ErrorReporting errorReporting) {
        Optional<PropertyShape> propShape = change.getShape().getProperty(prefixes.nameToShortIri(argName));
        if (!propShape.isPresent()) {
            errorReporting.addErrorMessage("mutation.nonFilterableProperty", argName, change.getShape().getId());
            return;
        }
        Shape nestedShape = change.getShape().getContainedIn().get(propShape.get().getRange());
        List<String> types;
        if (nestedShape.isAbstract()) {
            types = nestedShape.getSubTypes().stream().flatMap(shape -> shape.getTypeAsList().stream())
                    .collect(Collectors.toList());
        } else {
            types = nestedShape.getTypeAsList();
        }

        Map<String, Object> typenameFilter = Collections.singletonMap("type", Collections.singletonMap("IN", types));
        Map<String, Object> typedFilter = Collections.singletonMap("AND", Stream.of(typenameFilter, where).collect(Collectors.toList()));
        change.addObjectFilter(argName, (ExpressionValue) parserContext.parseNestedArgument(nestedShape, "where", typedFilter));
    }

    /**
     * Values are normalised for literals first. A second value for a scalar property is reported
     * as a duplicate; multivalued properties merge the new value, and other properties have their
     * value replaced.
     */
    private void addPropertyChange(Change change, String name, Object convertedValue, ErrorReporting errorReporting) {
        Optional<PropertyChange> extantChange = change.getChanges().stream()
                .filter(propChange -> propChange.getName().equals(name))
                .findFirst();
        PropertyShape propertyShape = change.getPropertyChangeShape(name);
        convertedValue = checkForLiteralValues(convertedValue, propertyShape, errorReporting);
        if (extantChange.isPresent()) {
            if (propertyShape.isScalarType()) {
                errorReporting.addErrorMessage("mutation.create.duplicateProperty", change.getId());
            } else if (propertyShape.isMultivalued()) {
                change.mergePropertyValue(extantChange.get().getName(), convertedValue, errorReporting.getLocation());
            } else {
                change.replacePropertyValue(extantChange.get().getName(), convertedValue, errorReporting.getLocationAsList());
            }
        } else {
            change.addPropertyValue(name, convertedValue, errorReporting.getLocationAsList());
        }
    }

    /**
     * A single map is passed to the literal handler wrapped in a list, and the first result is
     * returned. For a collection, only the map elements are passed; if there is at least one, the
     * handler's list replaces the whole value. Other values are returned unchanged.
     */
    private Object checkForLiteralValues(Object value, PropertyShape property, ErrorReporting errorReporting) {
        if (value instanceof Map) {
            return literalHandler.addLangValueSupportDuringCreate(Collections.singletonList((Map<String, Object>) value), property, errorReporting).get(0);
        }
        if (value instanceof Collection) {
            List<Map<String, Object>> updatedValues = new ArrayList<>(((Collection<?>)value).size());
            for (Object subValue : (Collection<?>) value) {
                if (subValue instanceof Map) {
                    updatedValues.add((Map<String, Object>) subValue);
                }
            }
            if (!updatedValues.isEmpty()) {
                return literalHandler.addLangValueSupportDuringCreate(updatedValues, property, errorReporting);
            }
        }
        return value;
    }

    /**
     * Returns a factory for computeIfAbsent; the location is captured when the factory is made.
     */
    private Function<String, Change> createChange(Shape type, SourceLocation location) {
        return changeId -> new Change(changeId, OperationType.CREATE, type, location, valueConverter);
    }
}
