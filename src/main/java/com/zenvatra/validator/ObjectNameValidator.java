/*
 * Reports an error when a tracked, non-synthetic object with tracked "name" and "inherits"
 * attributes has a name different from its direct parent's. Only the parent given by getInherits
 * is compared. A parent that is missing or has no name is skipped.
 */
package com.zenvatra.validator;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * This class validates if any class that inherits another has a different value in its "name" property
 * if the parent class has a "name" property
 */
public class ObjectNameValidator implements SchemaValidator {

  /**
   * All three must hold: the object itself is tracked, and so are its "name" and "inherits"
   * attributes.
   */
  private boolean checkUserDefinedProps(Shapes objects, Shape object) {
    return objects.isTracked(object.getId()) && object.isTracked("name") && object.isTracked("inherits");
  }

  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    OperationResponse operationResponse = new OperationResponse();

    Shapes objects = somlSchema.getObjects();
    for(Shape object : objects.values()) {
      if(object.isSynthetic()
              || !checkUserDefinedProps(objects, object)
              || object.getName() == null
              || object.getInherits() == null) {
        continue;
      }
      Shape parent = objects.get(object.getInherits());
      // Uses exact string equality against the direct parent only; grandparents are never
      // consulted.
      if (parent != null && parent.getName() != null) {
        if (!object.getName().equals(parent.getName())) {
          operationResponse.addErrorMessage("subclasses.cannot.change.name",
                  object.getId(), parent.getId(), object.getName(), parent.getName());
        }
      }
    }

    return operationResponse;
  }
}
