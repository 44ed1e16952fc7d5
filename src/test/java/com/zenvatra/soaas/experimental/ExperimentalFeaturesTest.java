/*
 * Checks how `ExperimentalFeatures.getFeature` builds and caches feature instances and fills their
 * boolean options. An option takes its declared default unless a system property named
 * "experimental." plus the feature's simple class name, a dot and the option name supplies a
 * value.
 */
package com.zenvatra.soaas.experimental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ExperimentalFeaturesTest {

    /**
     * Public, with an implicit no-arg constructor, so `getFeature` can create it from the class
     * alone.
     */
    public static class DefaultsFeature extends AbstractExperimentalFeature {
        @Override
        public Set<ConfigurationDefinition> featureConfigurations() {
            return Set.of(ConfigurationDefinition.booleanConfig("on", Boolean.TRUE),
                    ConfigurationDefinition.booleanConfig("off", Boolean.FALSE));
        }
    }

    /**
     * A separate subclass gives a distinct simple name, so the property set below cannot affect
     * the cached `DefaultsFeature`.
     */
    public static class ConfiguredFeature extends DefaultsFeature {
    }

    @Test
    void fillsOptionsFromDefaultsOrSystemProperties() {
        DefaultsFeature defaults = ExperimentalFeatures.getFeature(DefaultsFeature.class);
        assertEquals(Boolean.TRUE, defaults.configuration.get("on"));
        assertEquals(Boolean.FALSE, defaults.configuration.get("off"));
        // A second lookup returns the same instance rather than building a new one.
        assertSame(defaults, ExperimentalFeatures.getFeature(DefaultsFeature.class));

        // The property is set before the first lookup of `ConfiguredFeature`, and the `finally`
        // clears it so later tests see the default again.
        System.setProperty("experimental.ConfiguredFeature.off", "true");
        try {
            assertEquals(Boolean.TRUE, ExperimentalFeatures.getFeature(ConfiguredFeature.class).configuration.get("off"));
        } finally {
            System.clearProperty("experimental.ConfiguredFeature.off");
        }
    }
}
