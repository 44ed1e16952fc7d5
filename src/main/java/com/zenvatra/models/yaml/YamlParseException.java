package com.zenvatra.models.yaml;

/**
 * A YAML text could not be read; the message is meant for the user.
 */
public class YamlParseException extends RuntimeException {

    public YamlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
