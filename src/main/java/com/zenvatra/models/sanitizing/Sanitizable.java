package com.zenvatra.models.sanitizing;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.extensions.OperationResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A part of the schema whose names (object ids, property names, prefixes) are sanitized.
 */
public interface Sanitizable {

    void sanitize(Context context);

    /**
     * Sanitizes the items in argument order; null items are skipped.
     */
    static void sanitize(Context context, Sanitizable... items) {
        for (Sanitizable item : items) {
            if (item != null) {
                item.sanitize(context);
            }
        }
    }

    /**
     * Carries the old to new name maps between the sanitizing steps and the report of ambiguous
     * names. Maps not set yet are empty.
     */
    class Context {
        private final OperationResponse operationReport = new OperationResponse();
        private Map<String, String> sanitizedObjectIds = Collections.emptyMap();
        private Map<String, String> sanitizedPrefixNamespaces = Collections.emptyMap();
        private Map<String, String> sanitizedPropertiesNames;
        private Prefixes prefixes;

        public OperationResponse getOperationReport() {
            return operationReport;
        }

        /**
         * @return true when any object id, prefix or property name was changed
         */
        public boolean isSanitizingApplied() {
            return !sanitizedObjectIds.isEmpty() || !sanitizedPrefixNamespaces.isEmpty()
                    || !getOrCreateSanitizedPropertiesNames().isEmpty();
        }

        public Map<String, String> getSanitizedObjectIds() {
            return sanitizedObjectIds;
        }

        public void setSanitizedObjectIds(Map<String, String> sanitizedObjectIds) {
            this.sanitizedObjectIds = sanitizedObjectIds;
        }

        public Map<String, String> getSanitizedPrefixNamespaces() {
            return sanitizedPrefixNamespaces;
        }

        public void setSanitizedPrefixNamespaces(Map<String, String> sanitizedPrefixNamespaces) {
            this.sanitizedPrefixNamespaces = sanitizedPrefixNamespaces;
        }

        /**
         * @return the shared, mutable map of sanitized property names, filled by every properties
         * block
         */
        public Map<String, String> getOrCreateSanitizedPropertiesNames() {
            if (sanitizedPropertiesNames == null) {
                sanitizedPropertiesNames = new HashMap<>();
            }
            return sanitizedPropertiesNames;
        }

        public Prefixes getPrefixes() {
            return prefixes;
        }

        public void setPrefixes(Prefixes prefixes) {
            this.prefixes = prefixes;
        }
    }
}
