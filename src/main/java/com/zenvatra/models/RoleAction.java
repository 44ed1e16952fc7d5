/*
 * Represents one access rule of a role: the raw action text given at construction, which never
 * changes, plus parts filled in later through setters, such as the object, property, action type
 * and filter. The wildcard checks read those parts, so they give meaningful answers only after the
 * parts are set. An action can point to the wildcard action it was generated from and can gather
 * the shapes and property shapes it relates to. YAML output prints only the raw text, quoted.
 */
package com.zenvatra.models;

import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RoleAction implements ContainedIn<Role>, YamlRepresentable {

    /**
     * Marks object and property parts as patterns; isObjectRegex and isPropertyRegex differ in how
     * a lone one is treated.
     */
    private static final String WILDCARD = "*";
    private final String action;
    private String object;
    private String property;
    private RoleActionType actionType;
    private String filter;
    private SimpleActionFilter actionFilter;

    /**
     * Points back at the wildcard action this one was produced from; null unless set.
     */
    private RoleAction wildcardGeneratedSourceAction;

    private Role role;

    private Set<Shape> relatedShapes;

    private Set<PropertyShape> relatedPropertyShapes;

    public RoleAction(String action) {
        this.action = action;
    }

    public String getObject() {
        return object;
    }

    /**
     * Sets the object for the action.
     *
     * @param object
     *            - the object the action refers to
     */
    public void setObject(String object) {
        this.object = object;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public RoleActionType getActionType() {
        return actionType;
    }

    public void setActionType(RoleActionType actionType) {
        this.actionType = actionType;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public SimpleActionFilter getActionFilter() {
        return actionFilter;
    }

    public void setActionFilter(SimpleActionFilter actionFilter) {
        this.actionFilter = actionFilter;
    }

    public boolean hasFilter() {
        // An empty string counts as no filter, the same as null.
        return getFilter() != null && getFilter().length() > 0;
    }

    public boolean isActionRegexWithFilter() {
        // True only when there is a filter and a pattern in the object or the property.
        return hasFilter() && (isObjectRegex() || isPropertyRegex());
    }

    public boolean isActionWithoutRegexWithFilter() {
        // Plain negation of isActionRegexWithFilter, so it is also true for any action without a
        // filter, such as object Person with no filter.
        return !isActionRegexWithFilter();
    }

    public boolean isObjectRegex() {
        return getObject() != null && getObject().contains(WILDCARD);
    }

    public boolean isPropertyRegex() {
        // A property of exactly * is excluded, so * gives false while na* gives true; the object
        // check has no such exclusion.
        return getProperty() != null && getProperty().contains(WILDCARD) && !getProperty().equals(WILDCARD);
    }

    public RoleAction createDuplicate() {
        // Copies the raw text, the parsed parts and the container, while the action filter object
        // is shared. The wildcard source and the related shapes are not carried over.
        RoleAction newAction = new RoleAction(action);
        newAction.setObject(this.getObject());
        newAction.setProperty(this.getProperty());
        newAction.setActionType(this.getActionType());
        newAction.setContainedIn(this.getContainedIn());
        newAction.setFilter(this.getFilter());
        newAction.setActionFilter(this.getActionFilter());
        return newAction;
    }

    public RoleAction getWildcardGeneratedSourceAction() {
        return wildcardGeneratedSourceAction;
    }

    public boolean hasWildcardGeneratedParentAction() {
        return getWildcardGeneratedSourceAction() != null;
    }

    public void setWildcardGeneratedSourceAction(RoleAction wildcardGeneratedSourceAction) {
        this.wildcardGeneratedSourceAction = wildcardGeneratedSourceAction;
    }

    public String getAction() {
        return action;
    }

    public void setContainedIn(Role role) {
        this.role = role;
    }

    public void addRelatedShape(Shape shape) {
        // The sets are created on first add. Until then the getters return an immutable empty set,
        // and afterwards they return the live set.
        if (this.relatedShapes == null) {
            relatedShapes = new HashSet<>();
        }

        relatedShapes.add(shape);
    }

    public Set<Shape> getRelatedShapes() {
        if (relatedShapes == null) {
            return Collections.emptySet();
        }
        return relatedShapes;
    }

    public void addRelatedPropertyShape(PropertyShape shape) {
        if (this.relatedPropertyShapes == null) {
            relatedPropertyShapes = new HashSet<>();
        }

        relatedPropertyShapes.add(shape);
    }

    public Set<PropertyShape> getRelatedPropertyShapes() {
        if (relatedPropertyShapes == null) {
            return Collections.emptySet();
        }
        return relatedPropertyShapes;
    }

    @Override
    public Role getContainedIn() {
        return role;
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Escapes the raw text where required and makes sure it is surrounded by double quotes.
        return StringUtils.wrapIfMissing(YamlPrinter.escapeAndFormatIfRequired(this.action), '"');
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RoleAction that = (RoleAction) obj;
        // Equality and hashing use only the parsed parts, not the raw text, role, source or
        // related shapes, so actions with the same parts are equal even if their raw text differs.
        return Objects.equals(object, that.object) && Objects.equals(property, that.property) && actionType == that.actionType && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(object, property, actionType, filter);
    }

    @Override
    public String toString() {
        return "RoleAction{" //
                + "object='" + object + '\'' + //
                ", property='" + property + '\'' + //
                ", actionType=" + actionType + '\'' + //
                ", filter=" + filter + //
                '}';
    }
}
