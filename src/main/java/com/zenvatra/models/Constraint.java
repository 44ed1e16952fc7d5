/*
 * Pairs a shape id with an optional action filter and renders it as a user message: the id
 * followed by (where: ...), with the filter printed by Constraints. Equality and hashing use both
 * fields. DUMMY is a shared instance with no filter.
 */
package com.zenvatra.models;

import java.util.Comparator;
import java.util.Objects;

public class Constraint {

	public static final Constraint DUMMY = new Constraint("$internal$");

	final String shapeId;
	final ActionFilter filter;

	public Constraint(String shapeId) {
		this(shapeId, null);
	}

	public Constraint(String shapeId, ActionFilter filter) {
		this.shapeId = shapeId;
		this.filter = filter;
	}

	public String getShapeId() {
		return shapeId;
	}

	public ActionFilter getFilter() {
		return filter;
	}

	public boolean hasFiler() {
		return filter != null;
	}

	public String toMessage() {
		return toMessage(false);
	}

	/**
	 * Without a filter, only the shape id is returned, even when excludeShapeId is true. With a
	 * filter, true drops the id and its trailing space.
	 */
	public String toMessage(boolean excludeShapeId) {
		if (filter == null) {
			return shapeId;
		}

		StringBuilder builder = new StringBuilder();
		if (!excludeShapeId) {
			builder.append(shapeId).append(" ");
		}

		builder.append("(where: ").append(Constraints.printUserFriendlyFilter(filter.getFilter())).append(')');

		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Constraint that = (Constraint) obj;
		return Objects.equals(shapeId, that.shapeId) && Objects.equals(filter, that.filter);
	}

	@Override
	public int hashCode() {
		return Objects.hash(shapeId, filter);
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{")
				.append("shapeId='").append(shapeId).append('\'')
				.append(", filter=").append(filter)
				.append("}")
				.toString();
	}

	private static Comparator<Constraint> byShapeId() {
		return Comparator.comparing(obj -> obj.shapeId);
	}
}
