/*
 * Resolves per-class extension options from a map keyed by simple class name, falling back to the
 * default options when the map is null or lacks that name.
 */
package com.zenvatra.models;

import java.util.Map;

public interface ServiceExtensionOptions<O extends ExtensionOptions> {
  boolean isEnabled();

  default boolean isEnabled(Class<?> target) {
    return resolveOptions(target).isEnabled();
  }

  void setEnabled(boolean enabled);
  Map<String, O> getOptions();

  default O resolveOptions(Class<?> target) {
    if (getOptions() != null) {
      return getOptions().getOrDefault(target.getSimpleName(), getDefaultOptions());
    }
    return getDefaultOptions();
  }

  O getDefaultOptions();

}
