/*
 * Validates property ranges in three ways: a non-scalar property must have a range that is a
 * defined object id, rangeCheck may not be set on a scalar property, and a property redefined in
 * an object must keep a range compatible with the same-named property in the rest of the object's
 * hierarchy. Schema-level properties get only the defined-range check with an empty path. Tracked
 * properties of tracked, valid, non-synthetic objects get all three checks with " of <objectId>"
 * as the path. checkInheritedRange composes predicates that each look up the ancestor's property
 * by full name and then by the simplified name, and it reports one error per conflicting ancestor.
 */
package com.zenvatra.validator;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Validates that:
 * - all non-scalar properties have their range defined by a declared schema object id
 * - check that property range hierarchies adhere to the covariance rule:
 *   - a property redefined in a child object must have a range whose hierarchy covers
 *     the range of the same property in the ancestor objects
 * - `rangeCheck` should not be specified for scalar `SchemaPropertyShape`
 */
public class PropertyRangeValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Shapes objects = somlSchema.getObjects();
        for (PropertyShape property : somlSchema.getProperties().values()) {
            checkPropertyRange(property, operationResponse, "", objects);
        }

        for (Shape shape : objects.values()) {
            // Untracked, invalid-hierarchy and synthetic objects are skipped.
            if (!objects.isTracked(shape.getId()) || shape.isHierarchyInvalid() || shape.isSynthetic()) {
                continue;
            }

            String path = " of " + shape.getId();
            for (PropertyShape property : shape.getProps().values()) {
                if (!shape.getProps().isTracked(property.getName())) {
                    continue;
                }
                checkPropertyRange(property, operationResponse, path, objects);
                checkInheritedRange(objects, shape, property, operationResponse);
                checkRangeCheck(property, path, operationResponse);
            }
        }

        return operationResponse;
    }

    private void checkRangeCheck(PropertyShape property, String path, OperationResponse errors) {
        // A scalar property with a non-null rangeCheck is an error.
        if (null != property.getRangeCheck() && property.isScalarType()) {
            errors.addErrorMessage("property.uses.range.check.for.scalar", property.getName(), path);
        }
    }

    private void checkPropertyRange(PropertyShape property, OperationResponse errors, String path, Shapes objects) {
        // Only a tracked range is checked, and scalar ranges never need a matching object.
        if (property.isTracked("range") && !property.isScalarType() && !objects.containsKey(property.getRange())) {
            errors.addErrorMessage("property.use.undefined.range", property.getName(), path, property.getRange());
        }
    }

    private void checkInheritedRange(
            Shapes objects,
            Shape currentObject,
            PropertyShape property,
            OperationResponse operationResponse
    ) {
        Collection<Shape> hierarchy;
        try {
            // removeIf drops the object itself from its hierarchy, so a property is not compared
            // with its own definition.
            hierarchy = objects.getHierarchy(currentObject.getId());
            hierarchy.removeIf(obj -> obj.getId().equals(currentObject.getId()));
        } catch (InvalidSchemaException ise) {
            // no valid hierarchy: nothing to compare against.
            return;
        }

        // Ancestors may hold the property under its full name or under the name produced by
        // simplifyName, and both forms are tried.
        String simpleName = property.getContainedIn().simplifyName(property.getName());
        // An ancestor is reported when its range differs and either side is scalar, or the current
        // range's hierarchy does not contain the ancestor range's hierarchy. Because and()
        // short-circuits, the costlier predicates run only when the ranges differ, and an
        // identical range never produces an error.
        hierarchy
                .stream()
                .filter(object -> hasMatchingName(simpleName, property, object))
                .filter(isNotSameRange(property, simpleName)
                        .and(isAnyScalar(property)
                                        .or(isNotCovariantOfTheParentType(objects, property))
                        )
                )
                .forEach(reportError(
                        operationResponse,
                        currentObject,
                        property));
    }

    private boolean hasMatchingName(String simpleName, PropertyShape property, Shape object) {
        return object.getProps().containsKey(property.getName())
                ||
                object.getProps().containsKey(simpleName);
    }

    private Consumer<? super Shape> reportError(
            OperationResponse operationResponse,
            Shape currentObject,
            PropertyShape property) {
        return parent -> {
            String conflictingPropName;
            // The reported name follows the same order as the lookups: the full name if the
            // ancestor has it, otherwise the simplified name.
            if (null != parent.getProps().get(property.getName())) {
                conflictingPropName = property.getName();
            } else {
                conflictingPropName = property.getContainedIn().simplifyName(property.getName());
            }
            operationResponse.addErrorMessage(
                    "property.range.not.covariant",
                    currentObject.getId(),
                    property.getName(),
                    property.getRange(),
                    parent.getId(),
                    conflictingPropName
            );
        };
    }

    private Predicate<Shape> isNotSameRange(PropertyShape baseProperty, String simpleName) {
        // The earlier hasMatchingName filter is what lets one of the two lookups find a property
        // before getRange is called.
        return parent ->
                !parent
                        .getProperty(baseProperty.getName())
                        .orElse(parent.getProps().get(simpleName))
                        .getRange().equals(baseProperty.getRange());
    }

    private Predicate<Shape> isAnyScalar(PropertyShape property) {
        String simpleName = property.getContainedIn().simplifyName(property.getName());
        // A differing range where either side is scalar has no covariance to test, so it counts as
        // a conflict; for example, string against int.
        return object -> property.isScalarType() || object
                .getProperty(property.getName())
                .orElse(object.getProps().get(simpleName))
                .isScalarType();
    }

    private Predicate<Shape> isNotCovariantOfTheParentType(Shapes objects, PropertyShape property) {
        return parent -> {
            PropertyShape parentProperty = parent
                    .getProperty(property.getName())
                    .orElse(parent.getProps().get(property.getContainedIn().simplifyName(property.getName())));
            // If getHierarchy(Dog) gives {Dog, Animal} and getHierarchy(Animal) gives {Animal},
            // then a child range of Dog over a parent range of Animal passes, while Animal over
            // Dog fails because {Animal} lacks Dog.
            Set<String> currentTypeHierarchy = getPropertyHierarchyTypes(objects, property);
            Set<String> parentTypeHierarchy = getPropertyHierarchyTypes(objects, parentProperty);
            return !currentTypeHierarchy.containsAll(parentTypeHierarchy);
        };
    }

    private Set<String> getPropertyHierarchyTypes(
            Shapes objects,
            PropertyShape property
    ) {
        // An unresolvable range yields an empty set. An empty parent set is contained in any set,
        // so it never raises an error, while an empty current set fails against any non-empty
        // parent set.
        try {
            return objects
                    .getHierarchy(property.getRange())
                    .stream()
                    .map(Shape::getId)
                    .collect(Collectors.toSet());
        } catch (InvalidSchemaException ise) {
            // no valid hierarchy for the range: treat it as empty.
            return Collections.emptySet();
        }
    }
}
