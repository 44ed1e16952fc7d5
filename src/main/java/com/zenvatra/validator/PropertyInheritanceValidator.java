/*
 * Checks that a property redefined in an object keeps five characteristics (rangeCheck, typeCast,
 * inverseOf, symmetric and kind) equal to those of the same-named property in the object named by
 * its inherits value. validate walks every non-synthetic object and passes it to
 * validatePropConsistency, which resolves that one parent and, for each child property the parent
 * also has, runs validatePropAgainstParentShape once per entry of the static getter map. All
 * findings go into a single OperationResponse that validate returns. The map is filled once in the
 * static initializer and is only read afterwards.
 */
package com.zenvatra.validator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Validates that a property does not redefine an "immutable" characteristic of the property
 * with the same name in the parent shape. The immutable characteristics are the following:
 * a. range check,
 * b. typecast,
 * c. inverseOf,
 * d. symmetric,
 * e. `kind`
 */
public class PropertyInheritanceValidator implements SchemaValidator {

    /**
     * Maps each characteristic key to its getter; the key is both the name passed to isTracked and
     * the characteristic named in the error. HashMap iteration order is unspecified, so errors for
     * one property may come out in any order.
     */
    private static final Map<String, Function<PropertyShape, Object>> immutable = new HashMap<>();

    static {
        immutable.put("rangeCheck", PropertyShape::getRangeCheck);
        immutable.put("typeCast", PropertyShape::getTypeCast);
        immutable.put("inverseOf", PropertyShape::getInverseOf);
        immutable.put("symmetric", PropertyShape::getSymmetric);
        immutable.put("kind", PropertyShape::getKind);
    }

    @Override
	public OperationResponse validate(SomlSchema soml) {
		OperationResponse operationResponse = new OperationResponse();
		Shapes objects = soml.getObjects();
		for (Shape shape : objects.values()) {
            if (shape.isSynthetic()) {
                continue;
            }
            validatePropConsistency(shape, soml, operationResponse);
        }

		return operationResponse;
	}

	private void validatePropConsistency(Shape shape, SomlSchema soml, OperationResponse resp) {
        // Only the object named by getInherits is compared; when no object has that id, the shape
        // has nothing to conflict with.
        Shape parentShape = soml.getObjects().get(shape.getInherits());
        if (parentShape == null) {
            return;
        }

        for (PropertyShape prop : shape.getProps().values()) {
            // Child properties the parent lacks are new definitions, not redefinitions, so they
            // are skipped.
            Optional<PropertyShape> parentProp = parentShape.getProperty(prop.getName());

            if (parentProp.isPresent()) {
                // The loop variable has the same name as the static field, so the field is reached
                // through the class name.
                for (Map.Entry<String, Function<PropertyShape, Object>> immutable : PropertyInheritanceValidator.immutable.entrySet()) {
                    validatePropAgainstParentShape(shape, prop, parentShape, parentProp.get(), immutable, resp);
                }
            }
        }
    }

    private void validatePropAgainstParentShape(Shape shape, PropertyShape prop, Shape parentShape, PropertyShape parentProp, Map.Entry<String, Function<PropertyShape, Object>> immutable, OperationResponse resp) {
        // A characteristic is compared only when it is tracked on both the child and the parent
        // property.
        if (!prop.isTracked(immutable.getKey()) || !parentProp.isTracked(immutable.getKey())) {
            return;
        }

        Object propValue = immutable.getValue().apply(prop);
        Object parentValue = immutable.getValue().apply(parentProp);

        // A null on either side counts as unspecified; for example, child symmetric true and
        // parent symmetric null gives no error.
        if (propValue == null || parentValue == null) {
            return;
        }

        // Differing values raise an error; for example, child symmetric true against parent
        // symmetric false reports key "symmetric" with both values and both shape ids.
        if (!propValue.equals(parentValue)) {
            resp.addErrorMessage(
                    "property.redefines.immutable.characteristic",
                    shape.getId(),
                    prop.getName(),
                    immutable.getKey(),
                    propValue,
                    parentValue,
                    parentShape.getId(),
                    parentProp.getName()
            );
        }
    }
}
