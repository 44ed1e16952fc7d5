/*
 * Holds a global enabled flag and a lazily created map of per-class options keyed by simple class
 * name. enable and disable each toggle one entry and return this as the self type S, so calls can
 * be chained.
 */
package com.zenvatra.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Not thread-safe.
 */
public abstract class AbstractServiceExtensionOptions<
		O extends ExtensionOptions,
		S extends ServiceExtensionOptions<O>> implements ServiceExtensionOptions<O> {

	private boolean enabled = true;
	private Map<String, O> options;

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	@Override
	public Map<String, O> getOptions() {
		return options;
	}

	public void setOptions(Map<String, O> options) {
		this.options = options;
	}

	@SuppressWarnings("unchecked")
	public S enable(Class<?> target) {
		if (getOptions() == null) {
			setOptions(new HashMap<>());
		}
		// A new entry is built through createEmptyOptions only when the key is missing. An
		// existing entry keeps its other settings, and classes that share a simple name share one
		// entry.
		getOptions().computeIfAbsent(
				target.getSimpleName(),
				key -> createEmptyOptions())
				.setEnabled(true);
		return (S) this;
	}

	@SuppressWarnings("unchecked")
	public S disable(Class<?> target) {
		if (getOptions() == null) {
			setOptions(new HashMap<>());
		}
		getOptions().computeIfAbsent(
				target.getSimpleName(),
				key -> createEmptyOptions())
				.setEnabled(false);
		return (S) this;
	}

	protected abstract O createEmptyOptions();
}
