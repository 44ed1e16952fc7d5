/*
 * Per-validator enable flags keyed by validator name. A validator with no entry, or every
 * validator when no options map is set, falls back to the shared DEFAULT, which is enabled.
 */
package com.zenvatra.models;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.HashMap;

public interface ValidatorOptions extends ServiceExtensionOptions<ValidatorOptions.Options> {
    @Override
    default Options getDefaultOptions() {
        return Options.DEFAULT;
    }

    default boolean isValidatorEnabled(String validatorName) {
        return ObjectsUtil.getOrDefault(getOptions(), new HashMap<String, Options>()).getOrDefault(validatorName, Options.DEFAULT).isEnabled();
    }

    class Options extends ExtensionOptions {
        private static final Options DEFAULT = new Options();

        static {
            // DEFAULT is enabled once in the static block, so unknown validator names default to
            // on.
            DEFAULT.setEnabled(true);
        }
    }
}
