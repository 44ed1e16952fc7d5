/*
 * Adds a required, single-valued string literal property to each shape whose name matches neither
 * a property name nor any property's rdfProp. Two separate PropertyShape instances are created,
 * one in props and one in allProperties, each pointing back to its own containing map.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.function.Predicate;

/**
 * Add default <code>name</code> property for all shapes that define a <code>name</code> but lack such a property.
 */
@Order(25)
public class GenerateNameProperty implements SchemaExtension {

    @Override
    public void process(SomlSchema somlSchema) {
        for (Shape shape : somlSchema.getObjects().values()) {
            String name = getNameIfDefinedAndNotPresent(shape);
            if (name == null) {
                continue;
            }
            // The first instance goes into props with containedIn set to props.
            PropertyShape propertyShape = createNameProperty(somlSchema, name);
            shape.getProps().put(name, propertyShape);
            propertyShape.setContainedIn(shape.getProps());
            // A second instance is built rather than reusing the first, because each copy carries
            // a different containedIn map.
            propertyShape  = createNameProperty(somlSchema, name);
            shape.getAllProperties().put(name, propertyShape);
            propertyShape.setContainedIn(shape.getAllProperties());
        }
    }

    /**
     * Returns null when the shape has no name, when a property already has that name, or when some
     * property's rdfProp equals it; otherwise it returns the name.
     */
    private static String getNameIfDefinedAndNotPresent(Shape shape) {
        String name = shape.getName();
        if (name == null) {
            return null;
        }
        PropertyShape property = shape.getAllProperties().get(name);
        if (property != null) {
            return null;
        }
        // For example, name "ex:title" is treated as present if any property has rdfProp
        // "ex:title", even if its own name differs.
        if (shape.getAllProperties().values().stream().map(PropertyShape::getRdfProp).anyMatch(Predicate.isEqual(name))) {
            return null;
        }
        return name;
    }

    private static PropertyShape createNameProperty(SomlSchema somlSchema, String name) {
        PropertyShape propertyShape = new PropertyShape(true);
        propertyShape.setName(name);
        // The RDF predicate is the name turned into a short IRI using the schema prefixes.
        propertyShape.setRdfProp(somlSchema.getPrefixes().nameToShortIri(name));
        propertyShape.setKind("literal");
        propertyShape.setRange("string");
        propertyShape.setMax("1");
        // min 1 with max "1" makes the generated property exactly single-valued.
        propertyShape.setMin(1);
        propertyShape.setScalarType(somlSchema.getTypes().get("string"));
        return propertyShape;
    }
}
