/*
 * Reads messages.properties from the class loader on every call of provide and copies it into a
 * new key-to-template map. A missing file fails with a NullPointerException naming it, and a read
 * failure becomes an UncheckedIOException.
 */
package com.zenvatra.models;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Provides the messages of messages.properties on the class path (read as UTF-8).
 */
public class PropertiesMessageProvider implements MessageProvider {

    static final String MESSAGES_FILE = "messages.properties";

    @Override
    public Map<String, String> provide() {
        Properties properties = new Properties();
        InputStream stream = Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream(MESSAGES_FILE), MESSAGES_FILE);
        // Reading through a UTF-8 Reader, not load(InputStream), which assumes ISO-8859-1, keeps
        // non-Latin text intact. Closing the reader also closes the stream.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> messages = new LinkedHashMap<>();
        // The map keeps the order in which stringPropertyNames returns the keys, which need not be
        // the order of the file.
        properties.stringPropertyNames().forEach(key -> messages.put(key, properties.getProperty(key)));
        return messages;
    }
}
