package com.zenvatra.validator;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

/**
 * This class checks if each SOML object that has its own type property has mapping for it
 */
public class ObjectTypePropMappingValidator implements SchemaValidator {

    /**
     * This method checks if each Soml object with a type property other than rdf:type has
     * a property definition for it
     * @param somlSchema Soml Schema object
     * @return Operation response object that contains the error messages; if no errors associated
     *             with the checks are found the Operation response returned is empty
     */
    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        var response = new OperationResponse();
        // Objects using rdf:type need no mapping. Every other non-synthetic object, untracked ones
        // included, must find its typeProp key in getAllProperties().
        somlSchema.getObjects().values().stream()
                .filter(shape -> !shape.isSynthetic())
                .filter(shape -> !"rdf:type".equals(shape.getTypeProp()))
                .filter(shape -> shape.getAllProperties().get(shape.getTypeProp()) == null)
                .forEach(shape -> response.addErrorMessage("missing.definition.of.type.prop.mapping",
                        shape.getTypeProp(), shape.getId()));

        return response;
    }

}
