package com.zenvatra.soaas.experimental;

import java.util.Objects;
import java.util.function.Function;

/**
 * One option of an experimental feature: its name, its default and how a configured text is turned
 * into a value of its type. Definitions are equal by name.
 */
public class ConfigurationDefinition {

    private final String name;
    private final Object defaultValue;
    private final Function<String, Object> parser;

    private ConfigurationDefinition(String name, Object defaultValue, Function<String, Object> parser) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static ConfigurationDefinition booleanConfig(String name, Boolean defaultValue) {
        return new ConfigurationDefinition(name, defaultValue, Boolean::valueOf);
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object parse(String value) {
        return parser.apply(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigurationDefinition)) return false;
        return name.equals(((ConfigurationDefinition) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
