/*
 * Keeps the role-based access rules of a schema as a sorted map of named roles, and ties them to
 * the schema and to each other when the schema is expanded. expand must run before sanitize, since
 * sanitize walks roles without creating it. During sanitizing, renamed property names are spliced
 * into every role's actions and notActions. Each action string is split on '/', its object and
 * property parts are sanitized one by one, and property references inside a where filter are
 * swapped using the renaming table from the context.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.models.security.RbacRestrictions;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Rbac implements ContainedIn<SomlSchema>, YamlRepresentable, Sanitizable {

    /**
     * Null until setRoles is called or until expand supplies an empty map.
     */
    private Roles roles;

    public static final String SCHEMA_ID = "/soml/soml-rbac";
    public static final String SCHEMA_RBAC_ADMIN_ROLE = "SchemaRBACAdmin";
    public static final String RBAC_FIELD = "rbac";

    /**
     * Created once and only emptied by expand, never replaced, so a reference obtained from
     * getRestrictions stays current across expansions.
     */
    private RbacRestrictions restrictions = new RbacRestrictions();
    private SomlSchema somlSchema;


    public Roles getRoles() {
        return roles;
    }

    public void setRoles(Roles roles) {
        this.roles = roles;
    }

    public RbacRestrictions getRestrictions() {
        return restrictions;
    }

    /**
     * Records the owning schema, makes sure roles exists and points back here, then names each
     * role after its map key before expanding it against the full roles map, so every role can see
     * its siblings. Entries whose value is null are skipped and stay null.
     */
    void expand(SomlSchema schema) {
        somlSchema = schema;
        if (roles == null) {
            roles = new Roles();
        }
        roles.setContainedIn(this);
        // Each expansion registers the roles' actions anew against the current shapes.
        restrictions.clearAllRestrictions();
        this.getRoles().forEach((roleName, role) -> {
            if (role != null) {
                role.setName(roleName);
                role.expand(this.roles);
            }
        });
    }

    @Override
    public SomlSchema getContainedIn() {
        return somlSchema;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Rbac rbac = (Rbac) obj;
        // Only the roles take part in equality and hashing; the owning schema and the restrictions
        // are ignored.
        return Objects.equals(roles, rbac.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roles);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Prints a new line, then the rbac field at level 1, then the roles, which place
        // themselves at levels 2 and 3.
        return new YamlPrinter(configuration).newLine().addField(RBAC_FIELD, 1).addYaml(this.roles).asString();
    }

    @Override
    public String toString() {
        return "RBAC{" //
                + "roles=" + roles //
                + '}';
    }

    @Override
    public void sanitize(Sanitizable.Context context) {
        Map<String, String> propertiesNames = remapProperties(context.getOrCreateSanitizedPropertiesNames());
        // Null roles are skipped, and both the allowed and the denied action lists go through the
        // same rewriting.
        roles.values().stream().filter(Objects::nonNull).forEach(role -> {
            replaceIfNotNull(role.getActions(), propertiesNames);
            replaceIfNotNull(role.getNotActions(), propertiesNames);
        });
    }

    // Appends ':' to both the original and the sanitized names, so that only property references
    // followed by ':' in filter expressions are replaced
    private Map<String, String> remapProperties(Map<String, String> sanitizedPropertiesMap) {
        // For example, an entry age -> f_age becomes age: -> f_age:.
        Map<String, String> remapped = new HashMap<>(sanitizedPropertiesMap.size());
        sanitizedPropertiesMap.forEach((key, value) -> remapped.put(key + ':', value + ':'));
        return remapped;
    }

    private void replaceIfNotNull(List<RoleAction> actions, Map<String, String> propertiesNames) {
        if (actions == null) {
            return;
        }
        // An entry is replaced only when its text actually changed, and the new RoleAction carries
        // just the rewritten string. Unchanged entries keep their instance with every field
        // already set on it, and blank or null action strings are left alone.
        actions.replaceAll(action -> {
            String actionStr = action.getAction();
            if (StringUtils.isNotBlank(actionStr)) {
                String sanitizedAction = sanitizeAction(actionStr, propertiesNames);
                if (!actionStr.equals(sanitizedAction)) {
                    return new RoleAction(sanitizedAction);
                }
            }
            return action;
        });
    }

    private String sanitizeAction(String actionStr, Map<String, String> propertiesNames) {
        // With a limit of 4 the last part keeps any further slashes, so Person/name/read/where:x/y
        // yields Person, name, read and where:x/y.
        String[] actionParts = actionStr.split("/", 4);
        // Without a filter, a full four-part action is kept as is and anything shorter is
        // sanitized as one value. With a filter, only the four-part form is rewritten, and its
        // action part is left untouched.
        if (!actionStr.contains("where:")) {
            if (actionParts.length == 4) {
                return actionStr;
            }
            return SchemaSanitizerUtils.sanitizeValue(actionStr);
        } else {
            if (actionParts.length != 4) {
                return actionStr;
            }
            String objectId = actionParts[0];
            String property = actionParts[1];
            String action = actionParts[2];
            String filter = actionParts[3];
            return String.join("/", SchemaSanitizerUtils.sanitizeValue(objectId),
                    SchemaSanitizerUtils.sanitizeValue(property), action,
                    sanitizeFilter(filter, propertiesNames));
        }
    }

    private String sanitizeFilter(String filter, Map<String, String> propertiesNames) {
        String newFilter = filter;
        // Each sanitized name is applied in turn to the accumulated result, so later entries see
        // earlier replacements. A name is replaced only where no name character precedes it, so
        // "a-b:" leaves the tail of "x.a-b:" alone.
        for (Map.Entry<String, String> entry : propertiesNames.entrySet()) {
            String property = entry.getKey();
            if (filter.contains(property)) {
                // Pattern.quote and Matcher.quoteReplacement make each name match and insert
                // literally, even when it holds regex characters or '$'.
                newFilter = newFilter.replaceAll("(?<![\\w.-])" + Pattern.quote(property),
                        Matcher.quoteReplacement(entry.getValue()));
            }
        }
        return newFilter;
    }
}
