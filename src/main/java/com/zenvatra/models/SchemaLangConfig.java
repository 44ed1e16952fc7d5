/*
 * Extends the inherited language configuration with two string settings, a default name fetch and
 * an append flag kept as text, and keeps them in step with the parent's tracker. Values arrive
 * through parse, which picks a constructor by the runtime type of a raw value: a string, a map of
 * keys, or another instance to copy. The setters record each value on the tracker. merge,
 * copyTrackInformation, propertiesToYaml, isEmptyValue, equals and hashCode each call the
 * inherited version first and then handle the two fields.
 */
package com.zenvatra.models;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SchemaLangConfig extends LangConfig {

  public static final String DEFAULT_NAME_FETCH = "defaultNameFetch";
  public static final String APPEND_DEFAULT_NAME_FETCH = "appendDefaultNameFetch";
  private String defaultNameFetch;
  private String appendDefaultNameFetch;

  public SchemaLangConfig() {
  }

  /**
   * Copies the two fields straight into place rather than through the setters, so no trackValue
   * call is made for them here; a plain LangConfig source leaves both null.
   */
  SchemaLangConfig(LangConfig copyFrom) {
    super(copyFrom);
    if (copyFrom instanceof SchemaLangConfig) {
      this.defaultNameFetch = ((SchemaLangConfig) copyFrom).defaultNameFetch;
      this.appendDefaultNameFetch = ((SchemaLangConfig) copyFrom).appendDefaultNameFetch;
    }
  }

  public SchemaLangConfig(String fetch) {
    super(fetch);
  }

  /**
   * An empty map sets both fields to "" so that isEmptyValue can report true; a non-empty map with
   * a missing key stores null instead, because Objects.toString(null, null) returns null.
   */
  SchemaLangConfig(Map<String, Object> map) {
    super(map);
    if (map.isEmpty()) {
      setDefaultNameFetch("");
      setAppendDefaultNameFetch("");
    } else {
      setDefaultNameFetch(Objects.toString(map.get(DEFAULT_NAME_FETCH), null));
      setAppendDefaultNameFetch(Objects.toString(map.get(APPEND_DEFAULT_NAME_FETCH), null));
    }
  }

  /**
   * Any value that is not a String, Map or SchemaLangConfig, including null or a plain LangConfig,
   * yields a new instance with both fields null.
   */
  public static LangConfig parse(Object value) {
    if (value instanceof String) {
      return new SchemaLangConfig((String) value);
    } else if (value instanceof Map) {
      return new SchemaLangConfig((Map) value);
    } else if (value instanceof SchemaLangConfig) {
      return new SchemaLangConfig((SchemaLangConfig) value);
    } else {
      return new SchemaLangConfig();
    }
  }

  @Override
  protected void copyTrackInformation(LangConfig parentConfig) {
    super.copyTrackInformation(parentConfig);
    // Only entries that the parent marks as tracked are registered again as model entries on this
    // instance's tracker.
    if (parentConfig.isTracked(DEFAULT_NAME_FETCH))
      tracker.trackModelEntry(DEFAULT_NAME_FETCH);
    if (parentConfig.isTracked(APPEND_DEFAULT_NAME_FETCH))
      tracker.trackModelEntry(APPEND_DEFAULT_NAME_FETCH);
  }

  public String getDefaultNameFetch() {
    return defaultNameFetch;
  }

  public boolean hasDefaultNameFetch() {
    return StringUtils.isNotBlank(getDefaultNameFetch());
  }

  /**
   * Boolean.parseBoolean accepts "true" in any letter case; null, "" or "yes" all give false.
   */
  public boolean isAppendDefaultNameFetch() {
    return Boolean.parseBoolean(appendDefaultNameFetch);
  }

  public void setDefaultNameFetch(String defaultNameFetch) {
    this.defaultNameFetch = defaultNameFetch;
    tracker.trackValue(DEFAULT_NAME_FETCH, defaultNameFetch);
  }

  public void setAppendDefaultNameFetch(String appendDefaultNameFetch) {
    this.appendDefaultNameFetch = appendDefaultNameFetch;
    tracker.trackValue(APPEND_DEFAULT_NAME_FETCH, appendDefaultNameFetch);
  }

  @Override
  public void merge(LangConfig parentConfig) {
    super.merge(parentConfig);
    if (!(parentConfig instanceof SchemaLangConfig))
      return;

    SchemaLangConfig parent = (SchemaLangConfig) parentConfig;
    // The lambdas assign the fields directly, so merged values are not passed to the tracker the
    // way the setters pass them.
    merge(value -> this.appendDefaultNameFetch = value, this.appendDefaultNameFetch, parent.appendDefaultNameFetch);
    merge(value -> this.defaultNameFetch = value, this.getDefaultNameFetch(), parent.getDefaultNameFetch());
  }

  @Override
  protected boolean propertiesToYaml(StringBuilder builder) {
    boolean hasPreviousValue = super.propertiesToYaml(builder);
    // The flag returned by each appendProperty call is passed to the next one, so the later
    // property knows whether anything was written before it.
    hasPreviousValue = appendProperty(builder, hasPreviousValue, DEFAULT_NAME_FETCH, getDefaultNameFetch());
    return appendProperty(builder, hasPreviousValue, APPEND_DEFAULT_NAME_FETCH, appendDefaultNameFetch);
  }

  @Override
  protected boolean isEmptyValue() {
    // True only when both fields hold exactly "", as after construction from an empty map; null
    // fields do not count as empty here.
    return super.isEmptyValue() && "".equals(defaultNameFetch) && "".equals(appendDefaultNameFetch);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof SchemaLangConfig)) return false;
    if (!super.equals(obj)) return false;
    SchemaLangConfig that = ((SchemaLangConfig) obj);
    return Objects.equals(defaultNameFetch, that.defaultNameFetch) && Objects.equals(appendDefaultNameFetch, that.appendDefaultNameFetch);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), defaultNameFetch, appendDefaultNameFetch);
  }

  @Override
  public String toString() {
    // The append flag is printed without quotes, unlike the other values.
    return String.format(
        "{fetch: '%s', validate: '%s', implicit: '%s', defaultNameFetch: '%s', appendDefaultNameFetch: %s}",
        getFetch(), getValidate(), getImplicit(), getDefaultNameFetch(), appendDefaultNameFetch);
  }
}
