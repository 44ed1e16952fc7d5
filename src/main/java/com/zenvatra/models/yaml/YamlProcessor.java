package com.zenvatra.models.yaml;

import com.zenvatra.models.yaml.exceptions.processing.YamlExceptionProcessors;

import java.io.Reader;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads YAML into the root type of its {@link YamlProcessorBuilder}. A YAML error becomes a
 * {@link YamlParseException} whose message comes from the YAML exception processors.
 */
public class YamlProcessor {

    private static final YamlExceptionProcessors EXCEPTION_PROCESSORS = new YamlExceptionProcessors();

    private final Yaml yaml;

    YamlProcessor(Yaml yaml) {
        this.yaml = yaml;
    }

    public <T> T read(String content) {
        try {
            return yaml.load(content);
        } catch (YAMLException e) {
            throw new YamlParseException(toUserMessage(e), e);
        }
    }

    public <T> T read(Reader reader) {
        try {
            return yaml.load(reader);
        } catch (YAMLException e) {
            throw new YamlParseException(toUserMessage(e), e);
        }
    }

    /**
     * An exception class with no processor (e.g. a duplicate key) makes the processors throw
     * NullPointerException; its own message is used then.
     */
    private static String toUserMessage(YAMLException exception) {
        try {
            return EXCEPTION_PROCESSORS.process(exception);
        } catch (NullPointerException missingProcessor) {
            return exception.getMessage();
        }
    }
}
