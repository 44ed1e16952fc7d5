package com.zenvatra.validator;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This class checks each object for its definition of type property and so that
 * objects with the same type property have different type values
 */
public class ObjectTypeValidator implements SchemaValidator {

  /**
   * This method checks for each Soml object if typeProp has unique mapping in terms of
   * objects that refer to this property (for example two different types cannot refer
   * to the same typeProp if its value is the same with "same" type value), and that
   * each type value uses a defined prefix.
   * @param somlSchema Soml Schema object
   * @return Operation response object that contains the error messages; if no errors associated
   *            with the checks are found the Operation response returned is empty
   */
  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    OperationResponse operationResponse = new OperationResponse();
    Shapes objects = somlSchema.getObjects();
    // Only concrete, non-synthetic objects outside AFFECTED_TYPES are grouped, and only objects
    // sharing a typeProp are compared. Every typeProp must be non-null, since groupingBy throws
    // NullPointerException on a null key.
    Map<String, List<Shape>> objectsByTypeProp =
            objects.values().stream()
              .filter(shape -> !shape.isSynthetic())
              .filter(shape -> !shape.isAbstract() && !Shapes.AFFECTED_TYPES.contains(shape.getId()))
              .collect(Collectors.groupingBy(Shape::getTypeProp));

    for (List<Shape> withSameTypeProp : objectsByTypeProp.values()) {
      checkTypeConstrains(withSameTypeProp, operationResponse);
    }
    // The prefix check also covers abstract objects, unlike the disjointness check above.
    objects.values().stream()
            .filter(shape -> !shape.isSynthetic() && !Shapes.AFFECTED_TYPES.contains(shape.getId()))
            .forEach(shape -> checkTypePrefix(somlSchema.getPrefixes(), shape, operationResponse));

    return operationResponse;
  }

  /**
   * Iterates pair-wise objects with same typeProp to check that their type values are disjoint.
   */
  private static void checkTypeConstrains(List<Shape> withSameTypeProp, OperationResponse operationResponse) {
    // Each pair is checked once. With A, B, C the pairs are A-B, A-C and B-C, so n objects give
    // n(n-1)/2 checks. A group of one object gives none.
    LinkedList<Shape> rest = new LinkedList<>(withSameTypeProp);
    while (!rest.isEmpty()) {
      Shape first = rest.pop();
      for (Shape other : rest) {
        checkConstrains(first, other, operationResponse);
      }
    }
  }

  /**
   * Check the constrains between two objects that use the same typeProp.
   */
  private static void checkConstrains(Shape current, Shape other, OperationResponse operationResponse) {
    // An empty type list is reported once for every later shape in the group, and the pair is then
    // not checked for overlap.
    if (current.getTypeAsList().isEmpty()) {
      operationResponse.addErrorMessage("object.should.have.type.value", current.getId());
      return;
    }
    // Every shared value gives its own error. Two shapes both listing "ex:A" and "ex:B" produce
    // two errors.
    for (String typeValue : current.getTypeAsList()) {
      if (other.getTypeAsList().contains(typeValue)) {
        operationResponse.addErrorMessage("objects.with.same.typeProp.should.be.disjoint",
                current.getId(), other.getId(), current.getTypeProp(), typeValue);
      }
    }
  }

  /**
   * Check if the object's type values can be resolved to IRIs with the defined prefixes.
   */
  private void checkTypePrefix(Prefixes prefixes, Shape shape, OperationResponse response) {
    // toIri is called only for its exception. Each unresolvable value gets its own error, and the
    // remaining values are still checked.
    shape.getTypeAsList().forEach(type -> {
      try {
        prefixes.toIri(type);
      } catch (InvalidSchemaException ise) {
        response.addErrorMessage("object.type.undefined.prefix", shape.getId(), type);
      }
    });
  }
}
