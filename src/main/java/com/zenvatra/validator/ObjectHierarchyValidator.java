package com.zenvatra.validator;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Collection;

/**
 * This class validates that an abstract class
 * is inherited by at least one class that has it in its hierarchy
 */
public class ObjectHierarchyValidator implements SchemaValidator {

  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    OperationResponse operationResponse = new OperationResponse();
    Shapes objects = somlSchema.getObjects();

    // Only tracked abstract objects are checked. Having no subtypes yields a warning rather than
    // an error.
    for (Shape object : objects.values()) {
      if(!objects.isTracked(object.getId())) {
        continue;
      }
      if(object.isAbstract()) {
        Collection<Shape> subTypes = objects.getSubTypes(object.getId());
        if (subTypes.isEmpty()) {
          operationResponse.addWarningMessage("abstractClass.has.no.subClasses",
              object.getId());
        }
      }
    }

    return operationResponse;
  }

}
