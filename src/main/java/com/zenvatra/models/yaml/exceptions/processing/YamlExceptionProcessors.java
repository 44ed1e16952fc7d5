package com.zenvatra.models.yaml.exceptions.processing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Utility class responsible to loading, returning and
 * executing the {@link YamlExceptionProcessor}'s
 *
 * <p>Loads all {@link YamlExceptionProcessor} extensions and store them in a map
 * for future processing of {@link YAMLException} instances. Exposes method
 * to search and process by a key which is
 * class of the exception.
 *</p>
 *
 * @see YamlExceptionProcessor
 */
public class YamlExceptionProcessors {
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlExceptionProcessors.class);
    /**
     * Built lazily on first use and held per instance. It maps an exception class to its
     * processor.
     */
    private Map<Class, YamlExceptionProcessor> processors;

    /**
     * Provides accessible way to process every first level {@link YAMLException}
     * class instances. The exception must not be null; if no processor is found for
     * the exception class, a {@link NullPointerException} is thrown.
     *
     * @param yamlException the {@link YAMLException} to process
     * @param <E> extends the {@link YAMLException}
     * @return the result of processing the exception
     */
    public <E extends YAMLException>
    String process(E yamlException) {
        // Lookup uses the exact runtime class, so a subclass of a registered exception class finds
        // no processor. In that case a NullPointerException is thrown.
        return Objects.requireNonNull(getProcessors().get(yamlException.getClass()),
                "Missing processor for " + yamlException.getClass().getSimpleName())
                .process(yamlException);
    }

    private Map<Class, YamlExceptionProcessor> getProcessors() {
        if (processors == null) {
            Map<Class, YamlExceptionProcessor> extensions = new HashMap<>();
            // Processors come from ServiceLoader registrations. If two report the same class, the
            // one loaded later replaces the earlier.
            ServiceLoader.load(YamlExceptionProcessor.class).forEach(processor -> extensions.put(processor.processes(), processor));
            LOGGER.trace("Loaded {} extensions are: {}", YamlExceptionProcessor.class.getName(), extensions.keySet());
            // Wrapped as unmodifiable, so the loaded set cannot change after the first call.
            processors = Collections.unmodifiableMap(extensions);
        }
        return processors;
    }
}
