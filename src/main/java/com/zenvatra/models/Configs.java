/*
 * A string-keyed config map in insertion order that records each put in a ModelTracker and
 * converts the lang entry into a SchemaLangConfig as it is stored. Typed accessors read the
 * mutation switch and the query and mutation name prefixes, and return empty when a key is absent.
 * Tracking calls are passed on to any values that are themselves tracked models.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Function;

public class Configs extends LinkedHashMap<String, Object> implements TrackedModel {

	public static final String ENABLE_MUTATIONS = "enable_mutations";
	public static final String LANG = "lang";
	public static final String QUERY_PFX = "queryPfx";
	public static final String MUTATION_PFX = "mutationPfx";
	/**
	 * Starts as a non-tracking tracker; only the no-argument constructor swaps in a tracking one.
	 */
	private transient ModelTracker tracker = ModelTracker.notTracked();

	public Configs() {
		tracker = ModelTracker.tracked();
	}

	@SuppressWarnings("unused")
	public Configs(boolean notTracked) {
		// disables model tracking
	}

	public Object setLang(Object lang) {
		return super.put(LANG, SchemaLangConfig.parse(lang));
	}

	// Note that LANG entries are parsed into SchemaLangConfig
	public Optional<SchemaLangConfig> getLang() {
		return Optional.ofNullable((SchemaLangConfig) get(LANG));
	}

	@Override
	public Object put(String key, Object value) {
		// Tracking runs before the LANG branch, so the raw value is recorded while the parsed
		// config is what gets stored.
		tracker.trackValue(key, value);

		if (LANG.equals(key)) {
			return setLang(value);
		} else {
			return super.put(key, value);
		}
	}

	public Optional<Boolean> areMutationsEnabled() {
		// Reads the value's string form, so both true and "true" give true, and any other text
		// gives false.
		return getOrEmpty(ENABLE_MUTATIONS, value -> Boolean.valueOf(value.toString()));
	}

	public String getQueryName(String name) {
		Optional<String> pfx = getQueryPfx();

		// With queryPfx "q_", getQueryName("users") returns "q_users"; with no prefix the name
		// comes back unchanged.
		if (pfx.isPresent()) {
			return pfx.get() + name;
		} else {
			return name;
		}
	}

	public String getMutationName(String name) {
		Optional<String> pfx = getMutationPfx();

		if (pfx.isPresent()) {
			return pfx.get() + name;
		} else {
			return name;
		}
	}

	public Optional<String> getQueryPfx() {
		return getOrEmpty(QUERY_PFX, String.class::cast);
	}

	public Optional<String> getMutationPfx() {
		return getOrEmpty(MUTATION_PFX, String.class::cast);
	}

	/**
	 * Merges configs from another instance into this one.
	 *
	 * @param copyFrom source configs.
	 */
	void merge(Configs copyFrom) {
		// Each entry goes through put, so it is tracked. A LANG value is merged with this
		// instance's current lang config before it is stored.
		copyFrom.forEach((key, value) -> {
			if (key.equals(LANG)) {
				put(LANG, mergeLangConfig((LangConfig) value));
			} else {
				put(key, value);
			}
		});

		copyFrom.keySet().forEach(tracker::trackModelEntry);
	}

	LangConfig mergeLangConfig(LangConfig copyTo) {
		SchemaLangConfig langConfig = getLang().orElse(null);
		if (langConfig == null) {
			return copyTo;
		}
		// merge is called on the incoming config, with this instance's config as the argument, and
		// the incoming object is what gets returned and stored.
		copyTo.merge(langConfig);
		return copyTo;
	}

	@Override
	public void clearTrackedInformation() {
		this.tracker.clear();
		this.values().stream()
				.filter(TrackedModel.class::isInstance)
				.map(TrackedModel.class::cast)
				.forEach(TrackedModel::clearTrackedInformation);
	}

	@Override
	public void stopTracking() {
		this.tracker = ModelTracker.disableTracking(this.tracker);
		this.values().stream()
				.filter(TrackedModel.class::isInstance)
				.map(TrackedModel.class::cast)
				.forEach(TrackedModel::stopTracking);
	}

	@Override
	public boolean isTracked(String modelId) {
		return tracker.isTracked(modelId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Configs)) return false;
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31;
	}

	private <T> Optional<T> getOrEmpty(String key,
									   Function<Object, T> valueTransformer) {

		Object value = this.get(key);
		if (value == null) {
			return Optional.empty();
		} else {
			return Optional.of(valueTransformer.apply(value));
		}
	}
}
