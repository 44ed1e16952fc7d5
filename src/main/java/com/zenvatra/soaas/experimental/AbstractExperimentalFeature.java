package com.zenvatra.soaas.experimental;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of an experimental feature. {@link ExperimentalFeatures} fills the configuration with a value
 * of the declared type for every option of {@link #featureConfigurations()}.
 */
public abstract class AbstractExperimentalFeature {

    protected Map<String, Object> configuration = new HashMap<>();

    public abstract Set<ConfigurationDefinition> featureConfigurations();
}
