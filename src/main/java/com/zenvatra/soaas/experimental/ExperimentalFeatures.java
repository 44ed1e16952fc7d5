package com.zenvatra.soaas.experimental;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of experimental features, one instance per feature class. An option is read from the
 * system property {@code experimental.<feature class simple name>.<option>}, and takes its declared
 * default when that is not set.
 */
public final class ExperimentalFeatures {

    private static final Map<Class<?>, AbstractExperimentalFeature> FEATURES = new ConcurrentHashMap<>();

    private ExperimentalFeatures() {
    }

    public static <T extends AbstractExperimentalFeature> T getFeature(Class<T> featureType) {
        return featureType.cast(FEATURES.computeIfAbsent(featureType, ExperimentalFeatures::create));
    }

    private static AbstractExperimentalFeature create(Class<?> featureType) {
        AbstractExperimentalFeature feature;
        try {
            feature = (AbstractExperimentalFeature) featureType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create experimental feature " + featureType.getName(), e);
        }
        for (ConfigurationDefinition definition : feature.featureConfigurations()) {
            String value = System.getProperty("experimental." + featureType.getSimpleName() + "." + definition.getName());
            feature.configuration.put(definition.getName(),
                    value == null ? definition.getDefaultValue() : definition.parse(value));
        }
        return feature;
    }
}
