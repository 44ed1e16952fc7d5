/*
 * Checked exception whose message ErrorMessages builds from a template key and arguments;
 * genericException supplies one lazily using the "generic" key.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.ErrorMessages;

import java.util.function.Supplier;

public class ConversionException extends Exception {

    public ConversionException(String template, Object ... args) {
        super(ErrorMessages.get(template, args));
    }

    static Supplier<ConversionException> genericException() {
        return () -> new ConversionException("generic");
    }

}
