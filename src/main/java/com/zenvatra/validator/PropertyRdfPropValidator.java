/*
 * Checks properties whose rdfProp is tracked and non-blank. Having an inverseAlias as well is
 * reported as a conflict, and the rdfProp, expanded through the schema prefixes, must match the
 * IRI pattern. An unknown prefix is reported separately from a bad format. Schema-level properties
 * use message keys without an object id, while object properties use the "property.object.*" keys
 * with the owning object's id; each check has one overload per case, differing only in key and the
 * extra id argument.
 */
package com.zenvatra.validator;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.soaas.common.validation.ValidationPatterns;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements:
 * - collision between a property explicitly specifying `rdfProp` and `inverseAlias`
 * - validation that a rdfProp resolves, using the schema prefixes, to an IRI of valid format
 */
public class PropertyRdfPropValidator implements SchemaValidator {

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();

        // Schema-level properties are checked first, without an object id in the messages.
        for (PropertyShape property : somlSchema.getProperties().values()) {
            if (property.isTracked("rdfProp") && StringUtils.isNotBlank(property.getRdfProp())) {
                checkRdfPropCollision(property, operationResponse);
                checkRdfPropFormat(property, somlSchema.getPrefixes(), operationResponse);
            }
        }

        for (Shape shape : somlSchema.getObjects().values()) {
            // Objects with an invalid hierarchy and synthetic objects are skipped; unlike other
            // validators, untracked objects are still checked here.
            if (shape.isHierarchyInvalid() || shape.isSynthetic()) {
                continue;
            }

            // distinct() makes a property instance that appears under several keys of this shape's
            // property map be checked only once for the shape.
            shape.getAllProperties().values().stream()
                    .distinct()
                    .filter(property -> property.isTracked("rdfProp"))
                    .filter(property -> StringUtils.isNotBlank(property.getRdfProp()))
                    .forEach(property -> {
                        checkRdfPropCollision(property, operationResponse, shape.getId());
                        checkRdfPropFormat(property, somlSchema.getPrefixes(), operationResponse, shape.getId());
                    });
        }

        return operationResponse;
    }

    private void checkRdfPropCollision(PropertyShape property, OperationResponse errors) {
        // A blank inverseAlias is ignored; only a non-blank one conflicts with the explicit
        // rdfProp.
        if (StringUtils.isNotBlank(property.getInverseAlias())) {
            errors.addErrorMessage(
                    "property.conflict.aliases",
                    property.getName(),
                    property.getRdfProp(),
                    property.getInverseAlias()
            );
        }
    }

    private void checkRdfPropCollision(PropertyShape property, OperationResponse errors, String parent) {
        if (StringUtils.isNotBlank(property.getInverseAlias())) {
            errors.addErrorMessage(
                    "property.object.conflict.aliases",
                    property.getName(),
                    parent,
                    property.getRdfProp(),
                    property.getInverseAlias()
            );
        }
    }

    private void checkRdfPropFormat(PropertyShape property, Prefixes prefixes, OperationResponse errors) {
        try {
            // toIri throws InvalidSchemaException for an unresolvable prefix, which goes to the
            // catch branch and its own message key instead of the format error.
            if (!isValidIri(prefixes.toIri(property.getRdfProp()))) {
                errors.addErrorMessage(
                        "property.rdf.prop.bad.format",
                        property.getName(),
                        property.getRdfProp()
                );
            }
        } catch (InvalidSchemaException ise) {
            errors.addErrorMessage(
                    "property.rdf.prop.undefined.prefix",
                    property.getName(),
                    property.getRdfProp()
            );
        }
    }

    private void checkRdfPropFormat(PropertyShape property, Prefixes prefixes, OperationResponse errors, String parent) {
        try {

            if (!isValidIri(prefixes.toIri(property.getRdfProp()))) {
                errors.addErrorMessage(
                        "property.object.rdf.prop.bad.format",
                        property.getName(),
                        parent,
                        property.getRdfProp()
                );
            }
        } catch (InvalidSchemaException ise) {
            errors.addErrorMessage(
                    "property.object.rdf.prop.undefined.prefix",
                    property.getName(),
                    parent,
                    property.getRdfProp()
            );
        }
    }

    private static boolean isValidIri(String id) {
        // matches() needs the whole expanded IRI to fit the pattern, not just a prefix of it.
        return ValidationPatterns.IRI_PATTERN.matcher(id).matches();
    }
}
