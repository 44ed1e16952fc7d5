package com.zenvatra.models;

import java.util.Locale;

/**
 * The action part of an RBAC action string. ALL, written "*", grants every other type.
 */
public enum RoleActionType {
    READ, WRITE, DELETE, ALL;

    /**
     * Parses "read", "write", "delete" (in any case) or "*".
     *
     * @throws IllegalArgumentException for any other value
     */
    public static RoleActionType of(String action) {
        return "*".equals(action) ? ALL : valueOf(action.toUpperCase(Locale.ROOT));
    }
}
