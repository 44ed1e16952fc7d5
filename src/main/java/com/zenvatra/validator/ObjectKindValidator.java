package com.zenvatra.validator;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * This class validates each SOML object to see if its parent class exists and
 * has correct Kind
 */
public class ObjectKindValidator implements SchemaValidator {

    /**
     * This method checks for each SOML object if its parent class has the correct Kind
     *
     * @param somlSchema Soml Schema object
     * @return Operation response object that contains the error messages; if no errors associated
     * with the checks are found the Operation response returned is empty
     */
    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Shapes objects = somlSchema.getObjects();

        // Every object is checked here, untracked and synthetic ones included, unlike the
        // tracked-only checks in the other validators.
        for (Shape object : objects.values()) {
            checkIfSuperClassesAreAbstract(operationResponse, objects, object);
        }

        return operationResponse;
    }

    /**
     * Only the direct parent is compared, not the whole chain. An inherits value naming no known
     * object produces nothing here, because get returns null.
     */
    private void checkIfSuperClassesAreAbstract(OperationResponse operationResponse, Shapes objects, Shape object) {
        if (object.getInherits() != null) {
            Shape parent = objects.get(object.getInherits());
            if (parent != null && !parent.isAbstract()) {
                operationResponse.addErrorMessage("superclasses.should.be.defined.abstract",
                        object.getId(), parent.getId());
            }
        }
    }

}
