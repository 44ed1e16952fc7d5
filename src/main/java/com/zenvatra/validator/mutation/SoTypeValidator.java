/*
 * Checks that the type-descriptor values a create change sets for an entity agree with the type
 * its shape requires, and separately that they do not also match other shapes.
 * validateCreateChange folds each descriptor property change into a map from RDF property to value
 * set, replacing, patching or adding as the change says. compliesWithShape then walks the shape
 * and its inherits chain and reports each shape whose type values are absent.
 * checkIfMatchesExactType takes a map of the same form and reports when shapes outside the change
 * shape's hierarchy also match. Descriptor RDF properties come from the schema's objects.
 */
package com.zenvatra.validator.mutation;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.SourceLocation;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * For each change iterates over it's properties and filters them if they are SO type descriptors.
 * The result is collected in a map containing a set of values for each SO type descriptor property.
 * <p>
 * In the end the map is checked if every value fulfills some soml shape</p>
 */
public class SoTypeValidator {

    /**
     * The caller owns changeDescMap: entries already in it are kept and extended, so passing a map
     * built from earlier changes accumulates descriptor values across them.
     */
    public void validateCreateChange(Change change, Map<String, Set<String>> changeDescMap, Consumer<QueryValidationMessage> messageConsumer) {
        Shape changeShape = change.getShape();
        SomlSchema schema = changeShape.getContainedIn().getContainedIn();


        for (PropertyChange propChange : change.getChanges()) {
            if (!propChangeIsDescriptor(schema, changeShape, propChange))
                continue;

            String changeProp = getRdfPropForProp(changeShape, propChange.getName());
            // Keys are RDF properties, not SOML names, so two properties mapped to one RDF
            // property share one value set.
            Set<String> vals = changeDescMap.computeIfAbsent(changeProp, key -> new HashSet<>());
            // A replace drops the earlier values before this change's value is added.
            if (propChange.isReplace())
                vals.clear();
            if (doesPropertyChangeContainsValidValue(changeShape, propChange, vals)) {
                Object value = propChange.getValue();
                if (value instanceof Collection) {
                    vals.addAll((Collection<String>) value);
                } else {
                    vals.add(String.valueOf(value));
                }
            }
        }

        // With full set to true the inherits chain is walked; the fresh set means each type
        // property is checked once per call, at the first shape in the chain that has it.
        compliesWithShape(changeDescMap, changeShape, shape -> messageConsumer
                        .accept(getShapeNotMetError(change, shape)),
                true, new HashSet<>());
    }

    private static boolean doesPropertyChangeContainsValidValue(Shape changeShape, PropertyChange propChange, Set<String> vals) {
        // A map or collection patch is not applied and its value is ignored. A scalar patch must
        // name an existing value, compared as full IRIs, which is then removed; otherwise the
        // value is ignored.
        if (propChange.hasPatch()) {
            Object patch = propChange.getPatch();
            if (patch instanceof Map || patch instanceof Collection)
                return false;
            Prefixes prefixes = changeShape.getContainedIn().getContainedIn().getPrefixes();
            String patchIri = prefixes.toIri(String.valueOf(patch));
            if (!vals.removeIf(v -> patchIri.equals(prefixes.toIri(v))))
                return false;
        }
        // Returning hasValue lets a patch remove its old value and lets the caller add the new
        // value, if there is one.
        return propChange.hasValue();
    }

    void checkIfMatchesExactType(Change change, Map<String, Set<String>> changeDescMap, Consumer<QueryValidationMessage> messageConsumer) {
        Shape changeShape = change.getShape();
        SomlSchema schema = changeShape.getContainedIn().getContainedIn();
        List<Shape> compliantShapes = new LinkedList<>();

        // if there are shapes inheriting the current one, getting their type for sure would violate this
        Set<String> allowedShapes = schema.getObjects().getHierarchy(changeShape.getId()).stream()
                .map(Shape::getId).collect(Collectors.toSet());

        // Each typed shape outside the change shape's hierarchy is tested with full set to false,
        // so only its own type, not its parents', must be present in the map.
        changeShape.getContainedIn()
                .values().stream()
                .filter(sh -> !allowedShapes.contains(sh.getId()))
                .filter(sh -> sh.getType() != null)
                .forEach(otherShape -> {
                    if (compliesWithShape(changeDescMap, otherShape, ignore -> {
                    }, false, new HashSet<>()))
                        compliantShapes.add(otherShape);
                });

        // we should not add compliant shapes based on type definition as they will all match the change
        if (!compliantShapes.isEmpty()) {
            // The change's own shape leads the list, so a match on B for change shape A gives
            // ['A', 'B'].
            compliantShapes.add(0, changeShape);
            messageConsumer.accept(getMultipleShapesMetError(change, compliantShapes));
        }
    }

    private QueryValidationMessage getMultipleShapesMetError(Change change, List<Shape> compliantShapes) {
        String types = prettyPrint(compliantShapes.stream().map(Shape::getId).collect(Collectors.toList()));
        SourceLocation location = change.getSourceLocation();
        // The presence of an entity id chooses between the message with the id and the _noId
        // variant.
        return change.getEntityId()
                .map(s -> QueryValidationMessage.error(
                        location, "sotype.violation.multipleShapesMet", s, types))
                .orElseGet(() ->
                        QueryValidationMessage.error(
                                location, "sotype.violation.multipleShapesMet_noId", types));
    }

    private QueryValidationMessage getShapeNotMetError(Change change, Shape shape) {
        SourceLocation location = change.getSourceLocation();
        String types = prettyPrint(shape.getTypeAsList());
        return change.getEntityId()
                .map(id -> QueryValidationMessage.error(
                        location,
                        "sotype.violation.shapeNotMet",
                        id, shape.getId(), shape.getTypeProp(), types))
                .orElseGet(() ->
                        QueryValidationMessage.error(
                                location,
                                "sotype.violation.shapeNotMet_noId",
                                shape.getId(), shape.getTypeProp(), types));
    }

    /**
     * Returns true as soon as one property change maps to a descriptor RDF property.
     */
    public boolean changeAffectsDescriptors(SomlSchema schema, Change change) {
        for (PropertyChange propChange : change.getChanges()) {
            if (propChangeIsDescriptor(schema, change.getShape(), propChange))
                return true;
        }
        return false;
    }

    protected boolean compliesWithShape(Map<String, Set<String>> descMap, Shape shape, Consumer<Shape> nonCompliantShapeConsumer, boolean full, Set<String> rdfPropsChecked) {
        // A null shape, such as an inherits name not found among the shapes, counts as compliant
        // and ends the recursion.
        if (shape == null)
            return true;

        boolean complies = false;
        // if multiple shapes result in the same SO type property, then just check against the first one
        if (shape.getType() != null
                && !rdfPropsChecked.contains(shape.getTypeProp())) {
            Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
            List<String> nomalizedTypeList = shape.getTypeAsList().stream().map(prefixes::toIri).collect(Collectors.toList());

            for (Map.Entry<String, Set<String>> desc : descMap.entrySet()) {
                // Map keys are compared with the type property IRI by irisAreEqual, so prefixed
                // and full forms of the same property match; one shared value is enough for
                // compliance.
                if (prefixes.irisAreEqual(shape.getTypePropIri(), desc.getKey())) {
                    if (commonElementsExist(nomalizedTypeList, desc.getValue(), prefixes)) {
                        complies = true;
                        break;
                    }
                }
            }
            // The type property is recorded even when the check fails, so a parent with the same
            // type property is then treated as compliant.
            rdfPropsChecked.add(shape.getTypeProp());
        } else
            complies = true;

        if (!complies)
            nonCompliantShapeConsumer.accept(shape);

        // Non-compliance anywhere in the chain makes the result false, yet the recursion still
        // runs, so every failing ancestor is reported.
        if (full && shape.getInherits() != null)
            complies &= compliesWithShape(descMap,
                    shape.getContainedIn().get(shape.getInherits()),
                    nonCompliantShapeConsumer, true, rdfPropsChecked);
        return complies;
    }

    protected String getRdfPropForProp(Shape shape, String prop) {
        Optional<PropertyShape> shapeProp = shape.getProperty(prop);

        if (!shapeProp.isPresent()) {
            return null;
        }

        return shapeProp.get().getRdfProperty();
    }

    protected boolean commonElementsExist(List<String> typeAsList, Object value, Prefixes prefixes) {
        // Each element is turned into a full IRI before comparison, so a prefixed value matches a
        // full type IRI in the normalised list.
        if (value instanceof Collection) {
            for (Object val : (Collection<?>) value) {
                if (typeAsList.contains(prefixes.toIri(String.valueOf(val)))) {
                    return true;
                }
            }

            return false;
        } else {
            return typeAsList.contains(prefixes.toIri(String.valueOf(value)));
        }
    }

    protected boolean propChangeIsDescriptor(SomlSchema schema, Shape shape, PropertyChange propChange) {
        return getDescriptors(schema).contains(getRdfPropForProp(shape, propChange.getName()));
    }

    /**
     * Synchronized on this validator, so descriptor lookups from concurrent callers sharing one
     * instance run one at a time.
     */
    private synchronized Set<String> getDescriptors(SomlSchema schema) {
        return schema.getObjects().getSoTypeDescriptors();
    }


    private String prettyPrint(Collection<String> collection) {
        // Formats the values as ['A', 'B']; an empty collection gives [''].
        return collection.stream().collect(Collectors.joining("', '", "['", "']"));
    }


    public void addErrorMessage(SourceLocation source, OperationResponse resp, String message, Object... args) {
        resp.add(QueryValidationMessage.error(source, message, args));
    }

}
