package com.zenvatra.models;

/**
 * The options of a single extension. An extension is disabled until enabled.
 */
public class ExtensionOptions {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
