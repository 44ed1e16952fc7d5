/*
 * Declares an experimental feature with one boolean setting, nestedCreate, off by default.
 * isNestedCreateEnabled reads it from the inherited configuration and falls back to false when it
 * is not set.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.soaas.experimental.AbstractExperimentalFeature;
import com.zenvatra.soaas.experimental.ConfigurationDefinition;

import java.util.Collections;
import java.util.Set;

public class NestedUpdateFeature extends AbstractExperimentalFeature {

    public static final String NESTED_CREATE = "nestedCreate";

    @Override
    public Set<ConfigurationDefinition> featureConfigurations() {
        return Collections.singleton(ConfigurationDefinition.booleanConfig(NESTED_CREATE, Boolean.FALSE));
    }

    public boolean isNestedCreateEnabled() {
        return (Boolean) configuration.getOrDefault(NESTED_CREATE, Boolean.FALSE);
    }
}
