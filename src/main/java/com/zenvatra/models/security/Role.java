package com.zenvatra.models.security;

import java.util.Objects;

/**
 * A role of the caller, matched by name against the roles of a schema.
 */
public class Role {
	private final String name;

	public Role(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof Role && Objects.equals(name, ((Role) obj).name));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
