package com.zenvatra.validator;

import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks for cycles in schema's hierarchy
 */
public class SchemaHierarchyValidator implements SchemaValidator {

    /**
     * Checks that hierarchy of types has no loops/cycles
     *
     * @param somlSchema - schema to validate
     * @return response with error messages
     */
    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Shapes objects = somlSchema.getObjects();
        objects.forEach((name, shape) -> {
            try {
                // The result is discarded; the call is made only for its InvalidSchemaException,
                // whose report is copied over. The return leaves just this lambda, so the loop
                // check is skipped for this shape and the next shape is still checked.
                objects.getHierarchy(name); // return value is not used, call is made to verify if there are no
                // inheritance errors
            } catch (InvalidSchemaException ise) {
                operationResponse.addAll(ise.getValidationReport());
                return;
            }
            // Only flagged shapes get a loop path, joined as "B of A" for A inheriting B
            // inheriting A.
            if (shape.isHierarchyInvalid()) {
                List<String> types = getInvalidHierarchy(objects, name);
                operationResponse.addFatalMessage("loop.inheritance.schema", name, String.join(" of ", types));
            }
        });
        return operationResponse;
    }

    /**
     * Follows the inherits chain from name and records each parent in order. Returns them once a
     * loop is found, an empty list when the chain ends, and throws for an undefined parent.
     * Example: A inherits B and B inherits A gives [B, A]; A inheriting itself gives [A].
     */
    private List<String> getInvalidHierarchy(Shapes shapes, String name) {
        Shape shape = shapes.get(name);
        LinkedList<String> hierarchyNames = new LinkedList<>();
        String parent = shape.getInherits();
        while (parent != null) {
            Shape parentShape = shapes.get(parent);
            if (parentShape == null) {
                throw new InvalidSchemaException(ErrorMessages.get("undefined.referenced.type", shape.getId(), parent));
            }
            hierarchyNames.addLast(parent);
            shape = parentShape;
            parent = parentShape.getInherits();
            if (performLoopCheck(name, shape, hierarchyNames, parent)) return hierarchyNames;
        }
        return Collections.emptyList();
    }

    /**
     * True when the next parent is the current shape or is already recorded; a null parent ends
     * the chain without a loop.
     */
    private boolean performLoopCheck(String name, Shape shape, LinkedList<String> hierarchyNames, String parent) {
        // parent is equal to current shape or to any of the parents
        boolean isParentLooping = null != parent && (parent.equals(shape.getName())
                || hierarchyNames.contains(parent));
        if (isParentLooping) {
            // if the loop created on the parent, means the parent hasn't been added
            if (!hierarchyNames.contains(parent)) hierarchyNames.addFirst(parent);
            // if the loop created on the parent, means the shape itself hasn't been added
            if (!hierarchyNames.contains(name)) hierarchyNames.addLast(parent);
            return true;
        }
        return false;
    }
}
