/*
 * Checks that each inverseOf or inverseAlias names a property that exists in the object given as
 * the referring property's range, and that an inverseAlias does not point at a property that
 * itself has an inverseAlias. validate runs both checks first over schema-level properties with an
 * empty path, then over tracked properties of tracked objects whose hierarchy is valid, with " of
 * <objectId>" as the path. validateInverseOf and validateInverseAlias only gate on isTracked and
 * hand the work to doValidation. The inverseType argument, "Of" or "Alias", picks the message key
 * suffix and turns on the indirection check.
 */
package com.zenvatra.validator;

import com.zenvatra.models.Properties;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;

/**
 * Validate the following:
 * Every property "referred to" with `inverseOf` or `inverseAlias` resolves in the object given as range
 * of the referring property.
 * A property "referred to" with `inverseAlias` is not itself specified with `inverseAlias`.
 */
public class PropertyOntologyCharacteristicsValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Shapes objects = somlSchema.getObjects();
        // Schema-level properties are not filtered by the collection's isTracked; each check gates
        // on the property's own tracked attribute instead.
        for (PropertyShape property : somlSchema.getProperties().values()) {
            validateInverseAlias("", property, objects, operationResponse);
            validateInverseOf("", property, objects, operationResponse);
        }

        for (Shape object : objects.values()) {
            // Untracked objects and objects with an invalid hierarchy are skipped entirely.
            if (objects.isTracked(object.getId()) && !object.isHierarchyInvalid()) {

                // The leading space lets the path be appended directly after the property name in
                // messages.
                String propertyPath = " of " + object.getId();
                Properties props = object.getProps();

                for (PropertyShape property : props.values()) {
                    if (!props.isTracked(property.getName())) {
                        continue;
                    }

                    validateInverseAlias(propertyPath, property, objects, operationResponse);
                    validateInverseOf(propertyPath, property, objects, operationResponse);
                }
            }
        }

        return operationResponse;
    }

    private void validateInverseOf(String path, PropertyShape property, Shapes objects, OperationResponse response) {
        if (!property.isTracked("inverseOf")) {
            return;
        }

        // Passing "Of" yields the key "property.refers.to.undefined.inverseOf" when the target is
        // missing.
        doValidation(property.getName(), path, property.getInverseOf(), property.getRange(), objects, response, "Of");
    }

    private void validateInverseAlias(String path, PropertyShape property, Shapes objects, OperationResponse response) {
        if (!property.isTracked("inverseAlias")) {
            return;
        }

        doValidation(property.getName(), path, property.getInverseAlias(), property.getRange(), objects, response, "Alias");
    }

    private void doValidation(String name, String path, String relation, String range, Shapes objects, OperationResponse response, String inverseType) {
        // A null or blank relation has nothing to resolve.
        if (relation == null || relation.trim().isEmpty()) {
            return;
        }

        PropertyShape referredProp = null;
        // When the range is a scalar or an undefined id, this lookup yields null and the relation
        // is reported as undefined.
        Shape refPropShape = objects.get(range);

        if (refPropShape != null && !refPropShape.isHierarchyInvalid()) {
            // The relation is looked up as written first and, only if that fails, in its sanitized
            // form.
            referredProp = refPropShape.getProperty(relation)
                    .orElse(null);

            if (referredProp == null)
                referredProp = refPropShape.getProperty(SchemaSanitizerUtils.sanitizeValue(relation))
                        .orElse(null);
        }

        // A missing range object, an invalid range hierarchy or an unknown property name all end
        // in the same undefined-inverse error.
        if (null == referredProp) {
            writeUndefinedErrorMessage(name, path, relation, range, response, inverseType);
            return;
        }

        // Only an inverseAlias target is checked for a second alias; an inverseOf target may have
        // one.
        if (null != referredProp.getInverseAlias() && "Alias".equals(inverseType)) {
            writeIndirectionErrorMessage(name, path, referredProp.getName(), referredProp.getInverseAlias(), response);
        }
    }

    private void writeUndefinedErrorMessage(String name, String path, String relation, String range, OperationResponse response, String inverseType) {
        // The key is built by appending inverseType, giving one key for "Of" and one for "Alias".
        response.addErrorMessage("property.refers.to.undefined.inverse" + inverseType, name, path, relation, range);
    }

    private void writeIndirectionErrorMessage(String name, String path, String inverseAlias, String secondAlias, OperationResponse response) {
        // The first message argument receives the referred property's name, which callers pass in
        // the parameter called inverseAlias.
        response.addErrorMessage("property.refers.to.indirection.inverseAlias", inverseAlias, name, path, secondAlias);
    }
}
