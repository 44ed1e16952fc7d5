/*
 * Holds the fetch, validate and implicit language settings, built from a plain string, a map or
 * another config, and writes them back out as YAML. A ModelTracker records which settings were
 * given, so toYaml prints only those; copies freeze their tracker read-only. merge fills settings
 * from a parent config.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.LangValidator;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Language configuration containing values for fetch, validate and implicit.
 */
public class LangConfig implements TrackedModel, YamlRepresentable {

    public static final String FETCH_FIELD = "fetch";
    public static final String VALIDATE_FIELD = "validate";
    public static final String IMPLICIT_FIELD = "implicit";
    public static final String UNIQ_LANG = "UNIQ";

    private String fetch;
    private String validate;
    private String implicit;
    /**
     * Set in setImplicit: "NONE" gives "", anything else is trimmed with blank or null giving
     * null, e.g. " en " gives "en".
     */
    private String effectiveImplicit;

    /**
     * True only when built from a plain string; toYaml then prints the fetch value alone instead
     * of a map.
     */
    protected boolean singleValueMode = false;

    private LangValidator validator;
    /**
     * Stays the no-op tracker unless a constructor installs a tracking one, which the boolean and
     * empty-map constructors do not.
     */
    protected ModelTracker tracker = ModelTracker.notTracked();

    public LangConfig() {
        tracker = ModelTracker.tracked();
    }

    /**
     * Copies values and tracked entries, then makes the tracker read-only; an all-empty source
     * keeps the no-op tracker, so nothing reads as tracked. The validator cache is rebuilt on
     * demand.
     */
    protected LangConfig(LangConfig copyFrom) {
        if (!copyFrom.isEmptyValue()) {
            tracker = ModelTracker.tracked();
        }

        this.singleValueMode = copyFrom.singleValueMode;
        this.fetch = copyFrom.fetch;
        this.validate = copyFrom.validate;
        this.implicit = copyFrom.implicit;
        this.effectiveImplicit = copyFrom.effectiveImplicit;

        copyTrackInformation(copyFrom);
        stopTracking();
    }

    @SuppressWarnings("unchecked")
    public static LangConfig parse(Object value) {
        if (value instanceof String) {
            return new LangConfig(value.toString());
        }
        if (value instanceof Map) {
            return new LangConfig((Map<String, Object>) value);
        }
        if (value instanceof LangConfig) {
            return new LangConfig((LangConfig) value);
        }

        // Any other input, null included, gives a tracked config with all settings null.
        return new LangConfig();
    }

    protected LangConfig(String lang) {
        singleValueMode = true;
        tracker = ModelTracker.tracked();
        setFetch(Objects.toString(lang, null));
    }

    /**
     * An empty map sets all three settings to "" without tracking them, which isEmptyValue
     * recognises; keys missing from a non-empty map stay null and so stay untracked.
     */
    protected LangConfig(Map<String, Object> map) {
        if (map.isEmpty()) {
            setFetch("");
            setValidate("");
            setImplicit("");
            return;
        }
        tracker = ModelTracker.tracked();
        setFetch(Objects.toString(map.get(FETCH_FIELD), null));
        setValidate(Objects.toString(map.get(VALIDATE_FIELD), null));
        setImplicit(Objects.toString(map.get(IMPLICIT_FIELD), null));
    }

    /**
     * Keeps the no-op tracker, so setters store values but nothing is ever tracked.
     */
    public LangConfig(boolean notTracked) {}

    public String getFetch() {
        return fetch;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
        tracker.trackValue(FETCH_FIELD, fetch);
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
        this.validator = null;

        tracker.trackValue(VALIDATE_FIELD, validate);
    }

    /**
     * Parsed on first call and reused until setValidate clears the cache.
     */
    public LangValidator getValidator() {
        if (validator == null) {
            validator = LangFilter.parseForValidation(validate);
        }
        return validator;
    }

    public String getImplicit() {
        return implicit;
    }

    public String getEffectiveImplicit() {
        return effectiveImplicit;
    }

    public void setImplicit(String implicit) {
        this.implicit = implicit;

        effectiveImplicit = "NONE".equals(implicit)? "" : StringUtils.trimToNull(implicit);
        tracker.trackValue(IMPLICIT_FIELD, implicit);
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public boolean isTracked(String trackedName) {
        return tracker.isTracked(trackedName);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Bare scalar output; an empty fetch is quoted so the empty value is still written.
        if (singleValueMode && fetch != null) {
            if (fetch.isEmpty()) {
                return "\"\"";
            }
            return fetch;
        }
        StringBuilder builder = new StringBuilder(32);
        builder.append('{');
        propertiesToYaml(builder);
        builder.append('}');
        String result = builder.toString();
        // "{}" survives only for an empty-map config whose settings are all ""; otherwise an
        // untracked config prints "", e.g. parse(null) gives "" but parse of an empty map gives
        // {}.
        if (result.equals("{}") && !isEmptyValue()) return "";
        return result;
    }

    protected boolean propertiesToYaml(StringBuilder builder) {
        boolean notEmpty = appendProperty(builder, false, FETCH_FIELD, fetch);
        notEmpty = appendProperty(builder, notEmpty, VALIDATE_FIELD, validate);
        notEmpty = appendProperty(builder, notEmpty, IMPLICIT_FIELD, implicit);
        return notEmpty;
    }

    /**
     * Writes fieldName: "value" only for a tracked, non-null value, with a comma before it if
     * something was already written; returns whether anything has been written, e.g. fetch "en"
     * then validate "de" give fetch: "en", validate: "de".
     */
    protected boolean appendProperty(StringBuilder builder, boolean notEmpty, String fieldName, String value) {
        if (!tracker.isTracked(fieldName) || value == null) {
            return notEmpty;
        }
        if (notEmpty) {
            builder.append(", ");
        }
        builder.append(fieldName).append(": \"").append(value).append('"');
        return true;
    }

    public String toString() {
        return "{" + FETCH_FIELD + ": '" + fetch + "', " +
                VALIDATE_FIELD + ": '" + validate + "', " +
                IMPLICIT_FIELD + ": '" + implicit + "'}";
    }

    /**
     * Compares only the three raw settings; effectiveImplicit, mode and tracking are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LangConfig)) return false;
        LangConfig langConfig = (LangConfig) o;
        return Objects.equals(fetch, langConfig.fetch) && Objects.equals(validate, langConfig.validate) &&
                Objects.equals(implicit, langConfig.implicit);
    }

    public int hashCode() {
        return Objects.hash(fetch, validate, implicit);
    }

    protected boolean isEmptyValue() {
        return "".equals(fetch) && "".equals(validate) && "".equals(implicit);
    }

    /**
     * Writes fields directly rather than through the setters, so tracking, the cached validator
     * and the derivation of effectiveImplicit are bypassed; effectiveImplicit is merged on its own
     * instead. Each own value is passed with the parent's as the default.
     */
    public void merge(LangConfig parentConfig) {
        if (parentConfig == null) return;

        merge(val -> fetch = val, getFetch(), parentConfig.getFetch());
        merge(val -> validate = val, getValidate(), parentConfig.getValidate());
        merge(val -> implicit = val, getImplicit(), parentConfig.getImplicit());
        merge(val -> effectiveImplicit = val, getEffectiveImplicit(), parentConfig.getEffectiveImplicit());

    }

    static <T> void merge(Consumer<T> valueConsumer, T value, T defaultValue) {
        valueConsumer.accept(ObjectsUtil.getOrDefault(value, defaultValue));
    }


    /**
     * Copies the tracked entries of the given config into this object's tracker.
     */
    protected void copyTrackInformation(LangConfig parentConfig) {
        // Has no effect while this tracker is the no-op one, as in a copy of an all-empty config.
        if (parentConfig.isTracked(FETCH_FIELD)) {
            tracker.trackModelEntry(FETCH_FIELD);
        }
        if (parentConfig.isTracked(VALIDATE_FIELD)) {
            tracker.trackModelEntry(VALIDATE_FIELD);
        }
        if (parentConfig.isTracked(IMPLICIT_FIELD)) {
            tracker.trackModelEntry(IMPLICIT_FIELD);
        }
    }
}
