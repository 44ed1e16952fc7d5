/*
 * A schema extension with a very high Order value, so it runs after the lower-ordered extensions.
 * For each tracked, non-synthetic, non-system shape, it copies the nonNullable flag from the
 * property that the shape's name refers to onto the shape's own "name" property.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Some things in the base hierarchy should be overridden with respect to derived types.
 * <ul>
 *     <li>The <code>nonNullable</code> flag of the <code>name</code> property is taken from the property that the
 *     shape's <code>name</code> refers to.</li>
 * </ul>
 */
@Order(999999999)
public class BaseShapeCharacteristicsOverrider implements SchemaExtension {

    @Override
    public boolean canHandle(SomlSchema soml) {
        // Returns false only when getInternal is not FALSE (true or null) and the id is the RBAC
        // schema id; every other schema is processed.
        return Boolean.FALSE.equals(soml.getInternal()) || !"/soml/soml-rbac".equals(soml.getId());
    }

    @Override
    public void process(SomlSchema soml) {
        Shapes shapes = soml.getObjects();
        shapes.values()
                .stream()
                .filter(isOverridable(shapes))
                .forEach(this::overrideCharacteristics);
    }

    private Predicate<Shape> isOverridable(Shapes shapes) {
        return shape -> {
            String id = shape.getId();
            // A shape must be tracked, not synthetic, and outside SYSTEM_SHAPES for its name flag
            // to be overridden.
            return shapes.isTracked(id) && !shape.isSynthetic() && !Shapes.SYSTEM_SHAPES.contains(id);
        };
    }

    private void overrideCharacteristics(Shape shape) {
        overrideNameCharacteristics(shape);
    }

    private void overrideNameCharacteristics(Shape shape) {
        String name = shape.getName();
        // Shapes with a null or blank name are left untouched.
        if (StringUtils.isBlank(name)) {
            return;
        }
        // Nothing changes if the referenced property or the "name" property is missing. For
        // example, with name "title" and title marked nonNullable, the "name" property becomes
        // nonNullable too.
        shape.getProperty(name)
                .ifPresent(propRef -> transferNonNullable("name", shape, propRef));
    }

    private void transferNonNullable(String propertyName, Shape shape, PropertyShape propRef) {
        shape.getProperty(propertyName)
                .ifPresent(nameShape -> nameShape.setNonNullable(propRef.isNonNullable()));
    }
}
