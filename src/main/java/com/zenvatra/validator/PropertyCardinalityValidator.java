/*
 * Checks the min/max cardinality of properties in a SOML schema and gathers every problem as an
 * error message in one OperationResponse instead of stopping at the first. Schema-level properties
 * are checked alone with an empty path. Each object shape whose hierarchy is valid and which is
 * not synthetic has each property checked on its own. The same property is then checked against
 * the same-named property in each shape of that shape's hierarchy.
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

public class PropertyCardinalityValidator implements SchemaValidator {

  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    OperationResponse operationResponse = new OperationResponse();

    for (PropertyShape property : somlSchema.getProperties().values()) {
      checkPropertyCardinality(property, operationResponse, "");
    }

    for (Shape shape : somlSchema.getObjects().values()) {
      // Shapes with an invalid hierarchy and synthetic shapes are skipped entirely, so neither own
      // nor inherited cardinality is reported for them.
      if (shape.isHierarchyInvalid() || shape.isSynthetic()) {
        continue;
      }
      // The path is passed as a message argument so the error names the owning shape; schema-level
      // properties pass "" instead.
      String path = " of " + shape.getId();
      for (PropertyShape property : shape.getProps().values()) {
        checkPropertyCardinality(property, operationResponse, path);
        checkInheritedCardinality(somlSchema.getObjects(), shape, property, operationResponse);
      }
    }

    return operationResponse;
  }

  private void checkPropertyCardinality(
      PropertyShape property, OperationResponse errors, String path) {
    try {
      // A max that is neither "inf" nor an integer, e.g. "many", is reported here and the method
      // returns, so the numeric checks below never run on it.
      if (property.isTracked("max") && !"inf".equals(property.getMax())) {
        Integer.parseInt(property.getMax());
      }
    } catch (NumberFormatException nfe) {
      errors.addErrorMessage(
          "property.has.wrong.cardinality",
          property.getName(),
          path,
          property.getMin(),
          property.getMax());
      return;
    }

    // The three checks are OR-ed into one flag, so a property gets at most one cardinality error
    // from this part; e.g. min -1 with max 0 still yields a single message.
    boolean isCardinalityInvalid =
        property.isTracked("min")
            && property.getMin() != null
            && property.getMin() < 0;
    isCardinalityInvalid |=
        property.isTracked("max")
            && property.getMaxValue() != null
            && property.getMaxValue() <= 0;
    // && binds tighter than ||, so this is (min above 1 with no max) or (min greater than the
    // numeric max); e.g. min 2 with no max, or min 3 with max "2", are both invalid.
    isCardinalityInvalid |=
        null != property.getMin()
                && property.getMax() == null
                && property.getMin() > 1
            || property.getMax() != null
                && property.getMin() != null
                && property.getMin() > property.getMaxValue();

    if (isCardinalityInvalid) {
      errors.addErrorMessage(
          "property.has.wrong.cardinality",
          property.getName(),
          path,
          property.getMin(),
          property.getMax());
    }
  }

  private void checkInheritedCardinality(
      Shapes objects,
      Shape shape,
      PropertyShape property,
      OperationResponse operationResponse) {
    Collection<Shape> hierarchy;
    try {
      // If the hierarchy cannot be built, none of the inherited checks below run for this
      // property.
      hierarchy = objects.getHierarchy(shape.getId());
    } catch (InvalidSchemaException ise) {
      // without a valid hierarchy, inherited cardinality cannot be checked
      return;
    }

    // Child's min cannot be smaller than the parent's
    if (!property.isRequired()) {
      // Only non-required properties are checked here; e.g. parent min 2 and child min 1 reports
      // property.cannot.decrease.min naming the parent shape. If the hierarchy contains the shape
      // itself, comparing the property with itself never fires.
      for (Shape object : hierarchy) {
        PropertyShape parentProperty = object.getProps().get(property.getName());
        if (parentProperty != null
            && parentProperty.getMin() != null
            && property.getMin() != null
            && parentProperty.getMin() > property.getMin()) {
          operationResponse.addErrorMessage(
              "property.cannot.decrease.min",
              shape.getId(),
              property.getName(),
              property.getMin(),
              object.getId());
        }
      }
    }

    if (property.isMultivalued()) {
      // Child's max cannot be larger than the parent's
      for (Shape object : hierarchy) {
        PropertyShape parentProperty = object.getProps().get(property.getName());
        // A multivalued child conflicts with a parent that is single-valued, or with one whose max
        // is smaller, e.g. child max 5 against parent max 3.
        if (parentProperty != null
            && (!parentProperty.isMultivalued()
                || property.getMaxValue() > parentProperty.getMaxValue())) {
          operationResponse.addErrorMessage(
              "property.cannot.increase.max",
              shape.getId(),
              property.getName(),
              property.getMax(),
              object.getId());
        }
      }
    } else {
      for (Shape object : hierarchy) {
        PropertyShape parentProperty = object.getProps().get(property.getName());
        // A single-valued child may not override a multivalued parent property; one error is added
        // per such parent.
        if (parentProperty != null && parentProperty.isMultivalued()) {
          operationResponse.addErrorMessage(
              "property.cannot.changeFromMVtoSV",
              shape.getId(),
              property.getName(),
              object.getId());
        }
      }
    }
  }
}
