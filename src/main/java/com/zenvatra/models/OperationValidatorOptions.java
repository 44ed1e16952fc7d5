/*
 * Mutable holder for a validator's enabled flag and its options map keyed by string; the map stays
 * null until setOptions is called and is stored as given.
 */
package com.zenvatra.models;

import java.util.Map;

public class OperationValidatorOptions implements ValidatorOptions {

    private Map<String, Options> options;

    private boolean enabled;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public Map<String, Options> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Options> options) {
        this.options = options;
    }
}
