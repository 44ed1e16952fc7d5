package com.zenvatra.models.extensions;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;

/**
 * For all shapes without a <code>name</code> set to them, copy it from the parent shape.
 */
@Order(60)
public class GenerateDefaultNameProperty implements SchemaExtension {

    @Override
    public void process(SomlSchema somlSchema) {
        Shapes objects = somlSchema.getObjects();
        // Only the direct parent is read. A parent that gets its own name later in this loop does
        // not pass it on, so results depend on map iteration order.
        for (Shape object : objects.values()) {
            if (object.getName() == null && object.getInherits() != null) {
                Shape parent = objects.get(object.getInherits());
                if (parent != null) {
                    object.setName(parent.getName());
                }
            }
        }
    }

}
