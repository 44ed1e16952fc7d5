/*
 * Adds to a shape's own restrictions a map of per-property restrictions keyed by property id.
 */
package com.zenvatra.models.security;

import java.util.HashMap;
import java.util.Map;

public class ShapeRestrictions extends ModelRestrictions {
	private final Map<String, ModelRestrictions> propertyRestrictions = new HashMap<>();

	ShapeRestrictions(String modelId) {
		super(modelId);
	}

	ModelRestrictions getOrCreatePropertyRestrictions(String propertyId) {
		return propertyRestrictions.computeIfAbsent(propertyId, ModelRestrictions::new);
	}

	public ModelRestrictions getPropertyRestrictions(String propertyId) {
		// An unknown id gets a fresh empty ModelRestrictions that is not stored, so reading never
		// grows the map.
		return propertyRestrictions.getOrDefault(propertyId, new ModelRestrictions(propertyId));
	}
}
