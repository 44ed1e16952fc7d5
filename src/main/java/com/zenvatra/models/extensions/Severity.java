package com.zenvatra.models.extensions;

/**
 * The severity of a message. ERROR and FATAL make a response invalid.
 */
public enum Severity {
    ERROR, WARN, FATAL, INFO
}
