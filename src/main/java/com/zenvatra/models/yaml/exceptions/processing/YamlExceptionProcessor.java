package com.zenvatra.models.yaml.exceptions.processing;

import org.yaml.snakeyaml.error.YAMLException;

/**
 * Turns one class of {@link YAMLException} into a user readable message. Implementations are
 * loaded by {@link YamlExceptionProcessors} through {@link java.util.ServiceLoader}.
 *
 * @param <E> the exception class handled
 */
public interface YamlExceptionProcessor<E extends YAMLException> {

    /**
     * @return the exact exception class this processor handles
     */
    Class<E> processes();

    /**
     * @param yamlException the exception to process
     * @return the user readable message of the exception
     */
    String process(E yamlException);
}
