/*
 * Collects settings for a root class and turns them into a YamlProcessor that wraps a configured
 * SnakeYAML instance. Callers chain addTypeDefinition and allowDuplicateKeys, then call build.
 * build creates the custom constructor and representer and registers one TypeDescription per
 * class, listing the parameter types of its properties. It also applies the duplicate-key rule.
 * Each build call creates fresh objects from the current settings.
 */
package com.zenvatra.models.yaml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

public class YamlProcessorBuilder {

    private static int INITIAL_CAPACITY = 5;

    private Class<?> root;
    private Map<Class<?>, Collection<Property>> typesMapping;
    /**
     * False by default, so the loader rejects documents with repeated mapping keys unless
     * allowDuplicateKeys is called.
     */
    private boolean allowDuplicateKeys = false;

    public YamlProcessorBuilder(Class<?> root) {
        this.root = root;
        this.typesMapping = new HashMap<>();
    }

    public YamlProcessorBuilder allowDuplicateKeys() {
        this.allowDuplicateKeys = true;
        return this;
    }

    /**
     * Repeated calls for the same class add to one list. representedAs gives the property's type
     * parameters in order, for example String and then a value class for a property keyed by name.
     */
    public YamlProcessorBuilder addTypeDefinition(Class<?> inType, String property, Class<?>... representedAs) {
        typesMapping.computeIfAbsent(inType,
                k -> new ArrayList<>(INITIAL_CAPACITY)).add(new Property(property, representedAs));
        return this;
    }

    public YamlProcessor build() {
        OntoCustomConstructor constructor = new OntoCustomConstructor(root);
        // Registering the descriptions on the constructor lets loading build the declared
        // parameter classes for those properties.
        buildTypeDescriptions().forEach(constructor::addTypeDescription);

        OntoCustomRepresenter representer = new OntoCustomRepresenter();
        // The dumper options are copied from the representer's own defaults, so flow style, scalar
        // style, read-only property handling and time zone match what the representer already
        // uses.
        DumperOptions dumperOptions = initDumperOptions(representer);

        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setAllowDuplicateKeys(allowDuplicateKeys);

        Yaml yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
        return new YamlProcessor(yaml);
    }

    private DumperOptions initDumperOptions(Representer representer) {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(representer.getDefaultFlowStyle());
        dumperOptions.setDefaultScalarStyle(representer.getDefaultScalarStyle());
        dumperOptions.setAllowReadOnlyProperties(representer.getPropertyUtils().isAllowReadOnlyProperties());
        dumperOptions.setTimeZone(representer.getTimeZone());
        return dumperOptions;
    }

    private Stream<TypeDescription> buildTypeDescriptions() {
        return typesMapping.entrySet().stream().map(toTypeDescription());
    }

    private Function<Map.Entry<Class<?>, Collection<Property>>, TypeDescription> toTypeDescription() {
        return mapping -> {
            TypeDescription description = new TypeDescription(mapping.getKey());
            mapping.getValue().forEach(addRepresentation(description));
            return description;
        };
    }

    /**
     * Returns a step that adds one property's parameter types to the given description.
     */
    private Consumer<Property> addRepresentation(TypeDescription description) {
        return prop -> description.addPropertyParameters(prop.getName(), prop.getRepresentedAs());
    }

    /**
     * Pairs a property name with its parameter classes; the array is stored as passed, without
     * copying.
     */
    private static class Property {
        private final String propertyName;
        private final Class<?>[] representedAs;

        Property(String propertyName, Class<?>[] representedAs) {
            this.propertyName = propertyName;
            this.representedAs = representedAs;
        }

        String getName() {
            return propertyName;
        }

        Class<?>[] getRepresentedAs() {
            return representedAs;
        }
    }

}
