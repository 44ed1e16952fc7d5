/*
 * Discovers SchemaExtension and SchemaValidator implementations through ServiceLoader on first
 * access and caches each list. The lists are sorted ascending by the Order annotation value, with
 * unannotated classes counted as 0.
 */
package com.zenvatra.models.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class Extensions {
    private List<SchemaExtension> schemaExtensions;
    private List<SchemaValidator> schemaValidators;

    /**
     * The loader runs only on the first call; later calls return the same cached list object.
     */
    public List<SchemaExtension> getSchemaExtensions() {
        if (schemaExtensions == null) {
            schemaExtensions = loadExtensions(SchemaExtension.class);
        }
        return schemaExtensions;
    }

    public List<SchemaValidator> getSchemaValidators() {
        if (schemaValidators == null) {
            schemaValidators = loadExtensions(SchemaValidator.class);
        }
        return schemaValidators;
    }

    private static <T> List<T> loadExtensions(Class<T> extensionClass) {
        ServiceLoader<T> serviceLoader = ServiceLoader.load(extensionClass);
        List<T> extensions = new ArrayList<>();
        for (T extension : serviceLoader) {
            extensions.add(extension);
        }
        // List.sort is stable, so equal orders keep ServiceLoader order. For example, an
        // unannotated class (0) runs before Order(25), which runs before Order(40) and then
        // Order(999999999).
        extensions.sort(Extensions::sortByOrder);
        return extensions;
    }

    private static <T> int sortByOrder(T extension1, T extension2) {
        int order1 = 0;
        int order2 = 0;
        if (extension1.getClass().isAnnotationPresent(Order.class)) {
            order1 = extension1.getClass().getAnnotation(Order.class).value();
        }
        if (extension2.getClass().isAnnotationPresent(Order.class)) {
            order2 = extension2.getClass().getAnnotation(Order.class).value();
        }
        return Integer.compare(order1, order2);
    }
}
