/*
 * Maps role names to roles in sorted key order, so roles always print alphabetically. It keeps a
 * link to the owning access rules, which is set during their expansion and excluded from Java
 * serialization.
 */
package com.zenvatra.models;

import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Objects;
import java.util.TreeMap;

public class Roles extends TreeMap<String, Role> implements ContainedIn<Rbac>, YamlRepresentable {

    public static final String ROLES_FIELD = "roles";

    private transient Rbac rbac;

    public void setContainedIn(Rbac rbac) {
        this.rbac = rbac;
    }

    @Override
    public Role put(String key, Role value) {
        // A null key is stored as the string null, since a naturally ordered TreeMap cannot hold a
        // null key.
        return super.put(Objects.toString(key), value);
    }

    @Override
    public Rbac getContainedIn() {
        return rbac;
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        YamlPrinter printer = new YamlPrinter(configuration).addField(ROLES_FIELD, 2);
        forEach((key, role) -> {
            printer.addField(key, 3);
            printer.addYaml(role);
        });
        return printer.asString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another Roles with the same entries.
        return this == obj || (obj instanceof Roles && super.equals(obj));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
