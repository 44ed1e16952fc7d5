package com.zenvatra.soaas.common;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ObjectsUtil {

    private ObjectsUtil() {
        // Private constructor which prevents the creation of a util class instance
    }

    /**
     * Returns the value, or the default when the value is null. Both may be null.
     */
    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the value, or the supplied default when the value is null. The supplier is called
     * only in that case.
     */
    public static <T> T getOrDefaultGet(T value, Supplier<? extends T> defaultSupplier) {
        return value != null ? value : defaultSupplier.get();
    }

    /**
     * Calls the getter once and passes its result to the setter only when it is not null, so an
     * existing value is kept otherwise.
     */
    public static <T> void setIfNotNull(Supplier<? extends T> getter, Consumer<? super T> setter) {
        T value = getter.get();
        if (value != null) {
            setter.accept(value);
        }
    }
}
