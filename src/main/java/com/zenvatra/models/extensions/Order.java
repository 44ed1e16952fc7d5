package com.zenvatra.models.extensions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows to set the preferred order of an extension.
 */
@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Order {
    /**
     * Defaults to 0. Runtime retention lets the annotation be read by reflection.
     */
    int value() default 0;
}
