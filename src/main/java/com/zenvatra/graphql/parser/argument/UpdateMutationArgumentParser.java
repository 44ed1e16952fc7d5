/*
 * Turns the argument maps of an update mutation into Change objects for the root type and for the
 * nested objects they touch. readMutationUpdate builds one UPDATE change per input object, with
 * the shared top-level where as its precondition. readMutationUpdateProperties then walks each
 * property: scalars become value changes, while object properties go through
 * addNestedUpdateChange, which may add UPDATE or CREATE changes that recurse back into
 * readMutationUpdateProperties. All changes live in one insertion-ordered map keyed by change id.
 */
package com.zenvatra.graphql.parser.argument;

import static com.zenvatra.models.OperationType.CREATE;
import static com.zenvatra.models.OperationType.UPDATE;
import static com.zenvatra.models.mutation.ReferenceId.randomId;
import static com.zenvatra.models.mutation.ReferenceId.temporaryId;
import static com.zenvatra.soaas.common.ObjectsUtil.getOrDefault;
import static com.zenvatra.soaas.experimental.ExperimentalFeatures.getFeature;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.IdSelector;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpdateMutationArgumentParser {
  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final String REPLACE = "replace";
  private static final String PATCH = "patch";
  private static final String VALUE = "value";
  private static final String ID = "id";
  private static final String WHERE = "where";
  private static final String IDS = "ids";

  private final InputValueConverter valueConverter;
  private final ArgumentParserContext parserContext;
  private final SomlSchema schema;
  /**
   * Keyed by change id: temporaryId() for updates, the given or random id for nested creates.
   * Insertion order puts each root change before the nested changes built while reading it, and
   * the whole map is returned as a list.
   */
  private final Map<String, Change> changes = new LinkedHashMap<>();
  private final Prefixes prefixes;
  private final LiteralValueHandler literalHandler;

  UpdateMutationArgumentParser(
      InputValueConverter valueConverter, ArgumentParserContext parserContext) {
    this.valueConverter = valueConverter;
    this.parserContext = parserContext;
    // The schema sits two containment levels above the containing type.
    this.schema = parserContext.getContainingType().getContainedIn().getContainedIn();
    this.prefixes = schema.getPrefixes();
    this.literalHandler = new LiteralValueHandler(schema, parserContext);
  }

  List<Change> readMutationUpdate(
      List<Map<String, Object>> mutationProps, List<Map<String, Object>> metadata) {
    ErrorReporting reporter = new ErrorReporting();

    Shape type = parserContext.getContainingType();
    // Every object in the list shares the same top-level where argument, so its id is taken out
    // once, before the objects are read.
    ExpressionValue<Object> whereValue = (ExpressionValue) parserContext.getArguments().getWhere().orElse(null);
    String id = extractIdFromCondition(whereValue);
    for (int i = 0; i < mutationProps.size(); i++) {
      Map<String, Object> propertiesMap = mutationProps.get(i);
      // metadata is either empty or holds one entry per object, in the same order as
      // mutationProps.
      Map<String, Object> objectMetadata =
          metadata.isEmpty() ? Collections.emptyMap() : metadata.get(i);
      ErrorReporting errorReporting = reporter.newRootReporter(objectMetadata);

      // The change is stored under the key temporaryId() returns, and createChange hands that key
      // to it as its id.
      Change change = changes.computeIfAbsent(temporaryId(), createChange(UPDATE, type, errorReporting.getLocation()));

      // A root change has no parent change or incoming property; the where condition and the
      // single id taken from it decide which entity is updated.
      change.setPreconditions(new ChangePreconditions(null, null, whereValue, id));
      readMutationUpdateProperties(change, propertiesMap, errorReporting);
      ensureSingleEntityIfEntityIdChange(change, errorReporting);
    }
    // Errors added through the per-object reporters are raised here, after all objects are read;
    // errors built with createError are thrown as soon as they occur.
    reporter.report();

    return new ArrayList<>(changes.values());
  }

  /**
   * With exactly one id in the condition, that id is removed from the condition and returned, so
   * the precondition keeps only the other criteria. With zero or several ids, the condition is
   * left as it is and null is returned.
   */
  private static String extractIdFromCondition(ExpressionValue<?> condition) {
    List<String> ids = IdSelector.collectIds(condition);
    String id = null;
    if (ids.size() == 1) {
      IdSelector.extractAndRemoveIds(condition);
      id = ids.get(0);
    }
    return id;
  }

  /*
   * Ensures that there is only one possible affected entity if an entity id update has been detected.
   * It should report an error if there is no way to determine the entity id to which the change would
   * be applied to
   */
  private void ensureSingleEntityIfEntityIdChange(Change change, ErrorReporting errorReporting) {
    Optional<String> newEntityId = change.getNewEntityId();
    if (!newEntityId.isPresent()) {
      return;
    }

    ExpressionValue<?> precondition = change.getPreconditions().getPrecondition();
    List<String> collectedIds = IdSelector.collectIds(precondition);
    // Example: a where naming one id had it moved to actualChangeId by extractIdFromCondition, so
    // collectedIds is empty but an id is known and no error is added. A where naming two ids, or
    // none, leaves the target open.
    if (collectedIds.size() > 1
        || (collectedIds.isEmpty() && change.getPreconditions().getActualChangeId() == null)) {
      errorReporting.addErrorMessage("mutation.update.nonDeterministicUpdateWithIdChange");
    }
  }

  private void readMutationUpdateProperties(
      Change change, Map<String, Object> argValues, ErrorReporting errorReporting) {
    Shape type = change.getShape();
    for (Map.Entry<String, Object> singleValue : argValues.entrySet()) {
      String argumentName = singleValue.getKey();
      ErrorReporting meta = errorReporting.stepIn(argumentName);
      Object value = singleValue.getValue();
      // Argument names are mapped to short IRIs; an unknown name throws at once instead of being
      // collected with the other errors.
      PropertyShape property =
          type.getProperty(prefixes.nameToShortIri(argumentName))
              .orElseThrow(() -> errorReporting.createError("Unknown property " + argumentName));
      if (property.isScalarType()) {
        addScalarValueChange(change, argumentName, value, meta);
      } else{
        if (value instanceof Map) {
          Map<String, Object> objectMap = (Map<String, Object>) value;
          // This check must run before addNestedUpdateChange, which removes "where", "patch" and
          // "replace" from these maps. For a list, all items are checked together, so replace on
          // one item and patch on another is caught.
          validateForSingleUseOfReplaceTrue(Collections.singletonList(objectMap), meta);
          addNestedUpdateChange(meta, change, objectMap, property);
        } else if (value instanceof List && !((List<?>) value).isEmpty()) {
          List<Map<String, Object>> values = (List<Map<String, Object>>) value;
          validateForSingleUseOfReplaceTrue(values, meta);
          for (int i = 0; i < values.size(); i++) {
            Map<String, Object> nestedObject = values.get(i);
            addNestedUpdateChange(meta.stepIn(i), change, nestedObject, property);
          }
        } else if (value == null || value instanceof List) {
          // empty list or explicit null should delete all property values
          change.deleteAllPropertyValues(property.getName(), meta.getLocationAsList());
        }
      }
    }
  }

  private static void validateForSingleUseOfReplaceTrue(
      List<Map<String, Object>> values, ErrorReporting errorReporting) {
    if (values.isEmpty()) {
      return;
    }
    // Example: [{"replace": true}, {"patch": "x"}] adds the error; two items that both use replace
    // do not.
    boolean hasReplace = values.stream().anyMatch(hasReplaceTrue());
    boolean hasUpdate = values.stream().anyMatch(isDataUpdate());
    if (hasReplace && hasUpdate) {
      errorReporting.addErrorMessage("mutation.update.cannotUsePatchAndReplace", errorReporting.getProperty());
    }
  }

  private static Predicate<? super Map<String, Object>> isDataUpdate() {
    return data -> Objects.nonNull(data.get("patch")) || Objects.nonNull(data.get("where"));
  }

  private static Predicate<Map<String, Object>> hasReplaceTrue() {
    return data -> Boolean.TRUE.equals(data.get("replace"));
  }

  private void addNestedUpdateChange(
      ErrorReporting errorReporting,
      Change change,
      Map<String, Object> nestedObjectMap,
      PropertyShape propertyShape) {
    Object where = nestedObjectMap.remove(WHERE);
    // patch is read as a string, and a missing key gives null.
    String patch = Objects.toString(nestedObjectMap.remove(PATCH), null);
    if (patch != null && where != null){
      errorReporting.addErrorMessage("mutation.update.cannotUsePatchAndWhere");
      return;
    }
    // The nested shape is the property's range, looked up in the container that holds the parent
    // shape.
    Shape nestedShape = change.getShape().getContainedIn().get(propertyShape.getRange());
    // With neither where nor patch, the nested objects are created. A single-valued property then
    // replaces its value, since it holds only the new object; on a multivalued property the new
    // object is added.
    boolean isSubCreate = where == null && patch == null;
    boolean replace = Boolean.TRUE.equals(nestedObjectMap.remove(REPLACE))
            || (isSubCreate && !propertyShape.isMultivalued());
    String propertyName = propertyShape.getName();
    List<SourceLocation> locationAsList = errorReporting.getLocationAsList();

    Object ids = nestedObjectMap.remove(IDS);
    // ids may be a collection or a non-blank string. Keys still left after where, patch, replace
    // and ids were removed are type entries, and they cannot be combined with references.
    if(isValidIdsValue(ids)){
      if (!nestedObjectMap.isEmpty()){
        errorReporting.stepIn(IDS).addError("Cannot add references and "+( isSubCreate ? "create" : "update")+" objects");
        return;
      }
      ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, where);
      addChangeValue(change, propertyName, ids, patch, replace, compiledWhere, locationAsList);
    } else if (nestedObjectMap.isEmpty()) {
      ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, where);
      addChangeValue(change, propertyName, null, patch, replace, compiledWhere, locationAsList);
    } else {
      if (nestedObjectMap.size() > 1 && patch != null) {
        // A patch cannot be applied to more than one type at once
        errorReporting.addErrorMessage(
            "mutation.update.multipleTypesWithPatch", String.join(", ", nestedObjectMap.keySet()));
        return;
      }

      // Each remaining key names a type, and appendTypeFilter narrows the shared where to that
      // type, so every type gets its own compiled condition.
      for (Map.Entry<String, Object> typeData : nestedObjectMap.entrySet()) {
        String typeName = typeData.getKey();
        ErrorReporting meta = errorReporting.stepIn(typeName);
        Object value = typeData.getValue();
        boolean hasSubChanges = hasChanges(value);
        boolean updateById = Objects.nonNull(patch);

        Object localWhere = appendTypeFilter(where, typeName, errorReporting, hasSubChanges, updateById);
        ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, localWhere);

        ChangePreconditions preconditions =
            new ChangePreconditions(change, propertyShape, compiledWhere, patch);

        Optional<String> nestedId =
            processNestedTypeOperation(meta, preconditions, typeName, value);
        List<SourceLocation> localLocations = meta.getLocationAsList();
        // Only a nested create returns an id, which is then added as a value of the parent
        // property so the parent references the new object.
        nestedId.ifPresent(
            (id) -> addChangeValue(change, propertyName, id, patch, replace, null, localLocations));
      }
    }
  }

  private static boolean isValidIdsValue(Object ids) {
    return ids instanceof Collection || (ids instanceof String && trimToNull(ids.toString()) != null);
  }

  private boolean hasChanges(Object value) {
    return value instanceof Map && !((Map<?, ?>) value).isEmpty();
  }

  private Object appendTypeFilter(
      Object where, String typeName, ErrorReporting reporting, boolean hasChanges, boolean updateById) {
    // Without a where, a type entry with sub-changes or a patch gets no filter (null). An empty
    // entry such as {"person": {}} falls through and yields {"_ifPerson": {}}, selecting every
    // linked object of that type.
    if (where == null && (hasChanges || updateById)) {
      return null;
    }

    if (where != null && !(where instanceof Map)) {
      throw new IllegalArgumentException("Unsupported 'where' condition for nested update: " + where);
    }

    String typeKey = "_if" + StringUtils.capitalize(typeName);
    if (where == null) {
      Map<String, Object> whereMap = new LinkedHashMap<>();
      whereMap.put(typeKey, Collections.emptyMap());
      return whereMap;
    }

    Map<String, Object> whereMap =
        (Map<String, Object>) getOrDefault(where, Collections.emptyMap());
    // A copy is taken because the caller's where is shared by every type entry in the loop.
    whereMap = new LinkedHashMap<>(whereMap);
    Shape shape = getShapeFromTypeKey(typeName, reporting);

    // For an abstract type, the where is returned as given, with no type key added or removed.
    if (shape.isAbstract()){
      return whereMap;
    }

    // Example: updating "person" with where {"_ifCar": {...}} reports updateDisjointTypes for
    // person and Car, adds "_ifPerson", and removeNonMatchingTypes then drops "_ifCar".
    if (!whereMap.containsKey(typeKey)) {
      List<String> types =
          whereMap.keySet().stream()
              .filter(key -> key.startsWith("_if"))
              .map(key -> key.replace("_if", ""))
              .collect(Collectors.toList());
      if (!types.isEmpty()) {
        reporting.addErrorMessage(
            "mutation.update.updateDisjointTypes", typeName, String.join(", ", types));
      }
      whereMap.put(typeKey, Collections.emptyMap());
    }

    removeNonMatchingTypes(whereMap, typeKey);

    return whereMap;
  }

  /**
   * Keeps the "_if" key of the updated type and every ordinary filter key; any other "_if" key is
   * removed and logged at debug level.
   */
  private void removeNonMatchingTypes(Map<String, Object> where, String typeKey) {
    where
        .keySet()
        .removeIf(
            key -> {
              if (key.equals(typeKey)) {
                return false;
              }
              if (key.startsWith("_if")) {
                LOGGER.debug(
                    "Ignored not applicable '{}' filter as not relevant for the updated '{}' entities",
                    key.replace("_if", ""),
                    typeKey.replace("_if", ""));
                return true;
              }
              return false;
            });
  }

  private Optional<String> processNestedTypeOperation(
      ErrorReporting reporting,
      ChangePreconditions preconditions,
      String typeName,
      Object objectData) {
    Change parentChange = preconditions.getParentChange();
    Shape nestedType = getShapeFromTypeKey(typeName, reporting);

    // A type entry that is not a non-empty map creates no nested change. It adds a value change on
    // the parent's incoming property instead, using the patch id and compiled where, with replace
    // false.
    if (!hasChanges(objectData)) {
      // No nested changes: record the conditional value change on the parent
      addChangeValue(
          parentChange,
          preconditions.getIncomingRelation().getName(),
          null,
          preconditions.getActualChangeId(),
          false,
          preconditions.getPrecondition(),
          reporting.getLocationAsList());
      return Optional.empty();
    }

    if (!(objectData instanceof Map)) {
      throw new UnsupportedOperationException("Implement delete all of a certain type");
    }

    Map<String, Object> subValue = (Map<String, Object>) objectData;

    // An abstract type cannot be created, so it gets an error instead of a change.
    if (preconditions.isSubCreate()) {
      if (nestedType.isAbstract()){
        reporting.addErrorMessage("mutation.update.cannotCreateAbstract", nestedType.getId());
        return Optional.empty();
      }

      return createNestedObject(reporting, nestedType, subValue, preconditions);
    }

    // This only adds an error; the nested update below is still built.
    verifyNotInNestedCreate(preconditions, reporting);

    // An "id" key in a nested update is rejected before any change is made.
    if (subValue.containsKey(ID)) {
      reporting.stepIn(ID).addErrorMessage("mutation.update.nestedIdChangeNotAllowed");
      return Optional.empty();
    }

    // The nested update is linked to its parent only through preconditions, so no id is returned
    // to be added as a parent value.
    Change nestedChange =
        changes.computeIfAbsent(temporaryId(), createChange(UPDATE, nestedType, reporting.getLocation()));
    nestedChange.setPreconditions(preconditions);
    readMutationUpdateProperties(nestedChange, subValue, reporting);
    return Optional.empty();
  }

  private void verifyNotInNestedCreate(ChangePreconditions preconditions, ErrorReporting reporting) {
    Change parentChange = preconditions.getParentChange();
    if (parentChange != null && parentChange.getType() == CREATE){
      reporting.addError("Nested update inside a nested create is not allowed");
    }
  }

  private Shape getShapeFromTypeKey(String typeName, ErrorReporting reporting) {
    // The type name becomes a capitalized short IRI; an unknown type throws at once.
    String shapeKey = StringUtils.capitalize(prefixes.nameToShortIri(typeName));
    Shape nestedType = schema.getObjects().get(shapeKey);
    if (nestedType == null) {
      throw reporting.createError("Unknown type: " + shapeKey);
    }
    return nestedType;
  }

  private void addChangeValue(
      Change change,
      String name,
      Object value,
      String patch,
      boolean replace,
      ExpressionValue<?> condition, List<SourceLocation> sourceLocations) {
    // A HashMap is used because value, patch and where may each be null.
    Map<String, Object> changeMapping = new HashMap<>();
    changeMapping.put(VALUE, value);
    changeMapping.put(PATCH, patch);
    changeMapping.put(REPLACE, replace);
    changeMapping.put(WHERE, condition);

    change.addPropertyFromMap(name, changeMapping, sourceLocations);
  }

  private Optional<String> createNestedObject(
      ErrorReporting reporting,
      Shape nestedShape,
      Map<String, Object> subObjectData,
      ChangePreconditions preconditions) {
    Change parentChange = preconditions.getParentChange();

    // The "id" key is removed so it is not read as a property, and randomId() supplies one when it
    // is absent.
    String id = Objects.toString(subObjectData.remove(ID), randomId());
    boolean nestedCreateEnabled =
        getFeature(NestedUpdateFeature.class).isNestedCreateEnabled();

    // Report an error when there is a nested create while nested create is not enabled
    if (!nestedCreateEnabled) {
      reporting.addError(
          String.format(
              "It is required to use 'patch' or 'where' to update '%s' property!",
              reporting.getProperty()));
      return Optional.empty();
    }

    // The new object may not take the id of the parent entity.
    if (parentChange.getEntityId().filter(Predicate.isEqual(id)).isPresent()) {
      reporting.stepIn(ID).addErrorMessage("invalid.idMismatch", id);
      return Optional.empty();
    }

    // Prepare nested change
    Change nestedCreate = changes.computeIfAbsent(id, createChange(CREATE, nestedShape, reporting.getLocation()));
    nestedCreate.setPreconditions(preconditions);

    readMutationUpdateProperties(nestedCreate, subObjectData, reporting);
    return Optional.of(id);
  }

  @SuppressWarnings("unchecked")
  private void addScalarValueChange(
      Change change, String name, Object convertedValue, ErrorReporting errorReporting) {
    // Changes being created take their own path and never go through replacePropertyValue.
    if (change.getType() == CREATE) {
      addScalarValueChangeForCreate(change, name, convertedValue, errorReporting);
      return;
    }
    PropertyShape property = change.getPropertyChangeShape(name);
    if (convertedValue instanceof List) {
      if (((List<?>) convertedValue).isEmpty()) {
        change.replacePropertyValue(name, null, errorReporting.getLocationAsList()); // empty List means remove values
        return;
      }
      int idx = 0;
      // Each item is treated as a map, passed through the language-value handling, and added with
      // its own index in the error location.
      for (Object subValue : (List<Object>) convertedValue) {
        ErrorReporting reporting = errorReporting.stepIn(idx++);
        Map<String, Object> updatedValue = literalHandler
            .addLangValueSupportDuringUpdate((Map<String, Object>) subValue, property, reporting);
        change.addPropertyFromMap(name, updatedValue, reporting.getLocationAsList());
      }
    } else if (convertedValue instanceof Map) {
      Map<String, Object> updatedValue = literalHandler
          .addLangValueSupportDuringUpdate((Map<String, Object>) convertedValue, property, errorReporting);
      change.addPropertyFromMap(name, updatedValue, errorReporting.getLocationAsList());
    } else {
      // A plain scalar goes through replacePropertyValue, while maps and list items go through
      // addPropertyFromMap.
      change.replacePropertyValue(name, convertedValue, errorReporting.getLocationAsList());
    }
  }

  @SuppressWarnings("unchecked")
  private void addScalarValueChangeForCreate(
      Change change, String name, Object convertedValue, ErrorReporting errorReporting) {
    if (convertedValue instanceof List) {
      if (((List<?>) convertedValue).isEmpty()) {
        return;
      }
      // Example: [{"value": "a", "replace": false}, "b", ["c", "d"]] collects ["a", "b", "c",
      // "d"], which is added in one call.
      List<Object> values = new ArrayList<>();
      List<?> objects = (List<?>) convertedValue;
      int objectsSize = objects.size();
      for (int i = 0; i < objectsSize; i++) {
        Object subValue = objects.get(i);
        if (subValue instanceof Map) {
          ((Map<?, ?>) subValue).remove(REPLACE, Boolean.FALSE);
          if (((Map<?, ?>) subValue).size() != 1) {
            ErrorReporting reporting = errorReporting.stepIn(i);
            reporting
                .stepIn(PATCH)
                .addErrorMessage(
                    "mutation.update.cannotUpdateValue",
                    reporting.getProperty(),
                    prefixes.toName(change.getShape().getId()));
          } else {
            // A lone key other than "value" gives null here, and getAsCollection turns that into
            // nothing added.
            Object value = ((Map<?, ?>) subValue).get(VALUE);
            values.addAll(getAsCollection(value));
          }
        } else {
          values.addAll(getAsCollection(subValue));
        }
      }
      change.addPropertyValue(name, values, errorReporting.getLocationAsList());
    } else if (convertedValue instanceof Map) {
      // A single map is wrapped in a list so that it follows the list rules.
      addScalarValueChangeForCreate(change, name, Collections.singletonList(convertedValue), errorReporting);
    } else {
      change.addPropertyValue(name, convertedValue, errorReporting.getLocationAsList());
    }
  }

  /**
   * A collection is returned as it is, a non-null value as a one-element set, and null as an empty
   * list.
   */
  private static Collection<Object> getAsCollection(Object value) {
    if (value instanceof Collection) {
      return (Collection<Object>) value;
    }
    if (value != null) {
      return Collections.singleton(value);
    }
    return Collections.emptyList();
  }

  /**
   * computeIfAbsent calls this factory only when its key has no change yet, passing that key as
   * the change id.
   */
  private Function<String, Change> createChange(OperationType operationType, Shape type, SourceLocation location) {
    return changeId -> new Change(changeId, operationType, type, location, valueConverter);
  }

  /**
   * Compiles a raw where map as the "where" argument of the given nested shape.
   */
  private ExpressionValue<?> parseNestedFilter(Shape shape, Object where) {
    return (ExpressionValue<?>) parserContext.parseNestedArgument(shape, "where", where);
  }
}
