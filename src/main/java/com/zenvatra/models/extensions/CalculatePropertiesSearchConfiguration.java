/*
 * Gives every property of each searchable, tracked, non-synthetic, non-system shape a SearchConfig
 * with index YES. Properties that already have a search configuration keep it.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.search.SearchConfig;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Select all searchable shapes.  For all shapes calculate <code>searchConfig</code> for all properties.
 */
@Order(1000)
public class CalculatePropertiesSearchConfiguration implements SchemaExtension {

    @Override
    public boolean canHandle(SomlSchema soml) {
        // Returns false only for an RBAC-id schema whose getInternal is true or null.
        return Boolean.FALSE.equals(soml.getInternal()) || !"/soml/soml-rbac".equals(soml.getId());
    }

    @Override
    public void process(SomlSchema soml) {
        Shapes shapes = soml.getObjects();
        shapes.values()
                .stream()
                .filter(isShapeSearchable(shapes))
                .forEach(processProperties());
    }

    private Predicate<Shape> isShapeSearchable(Shapes shapes) {
        return shape -> shape.isSearchable() && !shape.isSynthetic() && shapes.isTracked(shape.getId()) && !Shapes.SYSTEM_SHAPES.contains(shape.getId());
    }

    private Consumer<Shape> processProperties() {
        return shape -> {
            // Only properties whose search is null are filled in, so explicit configurations
            // survive.
            shape.getAllProperties().values().stream()
                    .filter(property -> property.getSearch() == null)
                    .forEach(property -> property.setSearch(buildSearchConfig()));
        };
    }

    /**
     * A new instance is created per property, so no two properties share a mutable config.
     */
    private SearchConfig buildSearchConfig() {
        SearchConfig config = new SearchConfig();
        config.setIndex(SearchConfig.Index.YES);
        return config;
    }
}
