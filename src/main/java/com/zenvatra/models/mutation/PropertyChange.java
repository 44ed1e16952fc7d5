/*
 * Describes one change to a named property: a raw value, a raw patch, a flag saying the value
 * replaces what is there, an optional where filter, and the source locations the change came from.
 * Static factories and fromMap build instances. mergePropertyValues and copyChange derive new
 * instances instead of altering existing ones, since every field here is final. getValue and
 * getPatch run the converter on each call, and sortValuesForChanges folds a list of changes into a
 * set of values to add and a set of values to remove.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilteredSelection;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.CollectionsUtil;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

public class PropertyChange {

    private final String name;

    private final Object rawValue;
    private final Object rawPatch;
    /**
     * Applied on every getValue or getPatch call and never cached; equals, hashCode and toString
     * work on the raw values only.
     */
    private final UnaryOperator<Object> converter;
    private final boolean replace;

    private final List<SourceLocation> sourceLocations;

    /**
     * Never null, because both constructors wrap their argument in a new FilteredSelection; a
     * change built without a filter holds one whose expression is null.
     */
    private final FilteredSelection where;

    /**
     * Used by add, update, replace and delete. The null where argument selects the ExpressionValue
     * constructor, because the Object replace parameter does not fit the Boolean one.
     */
    private PropertyChange(String name, Object value, Object patch, Object replace, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        this(name, value, patch, replace, converter, sourceLocations, null);
    }

    private PropertyChange(String name, Object value, Object patch, Object replace, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations, ExpressionValue where) {
        this.name = name;
        this.rawValue = value;
        this.converter = converter;
        this.rawPatch = patch;
        this.sourceLocations = ObjectsUtil.getOrDefault(sourceLocations, Collections.emptyList());
        this.where = new FilteredSelection(where);
        // Only a real Boolean counts, so a missing "replace" key or a string such as "true" leaves
        // the flag false.
        if (replace instanceof Boolean) {
            this.replace = (Boolean) replace;
        } else {
            this.replace = false;
        }
    }

    private PropertyChange(String name, Object value, Object patch, Boolean replace, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations, FilteredSelection where) {
        this.name = name;
        this.rawValue = value;
        this.converter = converter;
        this.rawPatch = patch;
        this.sourceLocations = ObjectsUtil.getOrDefault(sourceLocations, Collections.emptyList());
        // Copies the given selection instead of sharing it, so setSelection on this change does
        // not reach the original; a null argument yields an empty selection.
        this.where = new FilteredSelection(where);
        this.replace = ObjectsUtil.getOrDefault(replace, Boolean.FALSE);
    }

    static PropertyChange fromMap(String name, Map<String, Object> changes, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        // A "where" entry that is not an ExpressionValue fails here with ClassCastException;
        // missing keys give a null value, patch or filter.
        return new PropertyChange(name, changes.get("value"), changes.get("patch"), changes.get("replace"), converter, sourceLocations, (ExpressionValue) changes.get("where"));
    }

    static PropertyChange add(String name, Object value, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        return new PropertyChange(name, value, null, Boolean.FALSE, converter, sourceLocations);
    }

    static PropertyChange update(String name, Object value, Object patch, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        return new PropertyChange(name, value, patch, Boolean.FALSE, converter, sourceLocations);
    }

    static PropertyChange replace(String name, Object value, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        return new PropertyChange(name, value, null, Boolean.TRUE, converter, sourceLocations);
    }

    static PropertyChange delete(String name, Object patch, UnaryOperator<Object> converter, List<SourceLocation> sourceLocations) {
        // The replace flag is true only when no patch is given: delete(name, null, ...) yields
        // value null, patch null, replace true, while delete(name, p, ...) yields patch p and
        // replace false.
        return new PropertyChange(name, null, patch, patch == null, converter, sourceLocations);
    }

    /**
     * Builds the ordered union of the old and new values and removes duplicates by equals. For
     * example, old [a, b] plus new [b, c] gives [a, b, c]. A null on either side is added as a
     * single null element. The patch passed on is the raw one from getRawPatch.
     */
    static PropertyChange mergePropertyValues(PropertyChange oldChange, Object value, SourceLocation sourceLocation) {
        Set<Object> mergedValues = new LinkedHashSet<>();
        if (oldChange.rawValue instanceof Collection) {
            mergedValues.addAll((Collection) oldChange.rawValue);
        } else {
            mergedValues.add(oldChange.rawValue);
        }
        if (value instanceof Collection) {
            mergedValues.addAll((Collection) value);
        } else {
            mergedValues.add(value);
        }
        // The merged Set becomes the new raw value, so getRawValueAsCollection later iterates it
        // in first-seen order.
        return oldChange.copyChange(mergedValues, oldChange.getRawPatch(), sourceLocation);
    }

    public String getName() {
        return name;
    }

    public Object getRawValue() {
        return rawValue;
    }

    public Collection<Object> getRawValueAsCollection() {
        return getAsCollection(getRawValue());
    }

    /**
     * Null gives an empty list, a Collection gives a read-only view of that same object, and any
     * other object gives a one-element list, so callers can iterate without type checks.
     */
    private Collection<Object> getAsCollection(Object object) {
        if (object == null) {
            return Collections.emptyList();
        }

        if (object instanceof Collection) {
            return Collections.unmodifiableCollection((Collection) object);
        }

        return Collections.singletonList(object);
    }

    public List<SourceLocation> getSourceLocations() {
        return sourceLocations;
    }

    public Object getValue() {
        if (hasValue()) {
            try {
                // Any RuntimeException from the converter, including a NullPointerException when
                // no converter was given, is swallowed and the raw value is returned unconverted.
                return this.converter.apply(this.rawValue);
            } catch (RuntimeException re) {
                return this.rawValue;
            }
        } else {
            return null;
        }
    }

    /**
     * Built from the converted value, so a converter that turns one raw item into a collection
     * yields that collection's elements.
     */
    public Collection<Object> getValueAsCollection() {
        return getAsCollection(getValue());
    }

    public boolean hasValue() {
        return Objects.nonNull(this.rawValue);
    }

    public Object getRawPatch() {
        return this.rawPatch;
    }

    public Object getPatch() {
        if (hasPatch()) {
            try {
                return this.converter.apply(this.rawPatch);
            } catch (RuntimeException re) {
                return this.rawPatch;
            }
        } else {
            return null;
        }
    }

    public boolean hasPatch() {
        return Objects.nonNull(this.rawPatch);
    }

    public boolean isReplace() {
        return replace;
    }

    @Override
    public String toString() {
        return new StringBuilder(120)
                .append("PropertyChange{")
                .append("name='")
                .append(name).append('\'')
                .append(", value=")
                .append(rawValue)
                .append(", patch=")
                .append(rawPatch)
                .append(", replace=")
                .append(replace)
                .append(", where=")
                .append(where)
                .append('}')
                .toString();
    }

    /**
     * Keeps the name, replace flag, converter and filter. The location list is copied before
     * appending, so this change's list is never mutated; a null location reuses the same list.
     */
    public PropertyChange copyChange(Object newValue, Object newPatch, SourceLocation location) {
        List<SourceLocation> locations = this.sourceLocations;
        if (location != null) {
            locations = new LinkedList<>(locations);
            locations.add(location);
        }

        return new PropertyChange(this.name, newValue, newPatch, this.replace, this.converter, locations, this.where);
    }

    /**
     * Converts the given list of property changes into two sets of values. One containing all the values to add and one the containing all values to replace/remove.
     *
     * @param valuesToAdd    the stores all the values to be added for a given property
     * @param valuesToRemove holds all the values to be removed for a given property in order to allow replacing scenarios
     * @param changeList     the represents the list of changes to be 'sorted' into the two given sets
     */
    public static boolean sortValuesForChanges(Set<Object> valuesToAdd, Set<Object> valuesToRemove, List<PropertyChange> changeList) {
        // Raw values are flattened through getRawValueAsCollection, so values [a, b] and c add a,
        // b and c. The result becomes true as soon as any change carries a where expression.
        boolean hasConditions = false;
        for (PropertyChange propertyChange : changeList) {
            Collection<?> rawValue = propertyChange.getRawValueAsCollection();
            hasConditions |= propertyChange.getWhere() != null;
            valuesToAdd.addAll(rawValue);
            CollectionsUtil.addIfNotNull(valuesToRemove, propertyChange.getRawPatch());
        }
        return hasConditions;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PropertyChange)) {
            return false;
        }
        PropertyChange that = (PropertyChange) obj;
        // The converter and source locations are left out, so the same change arriving from two
        // places compares equal; the filter is compared by its expression only.
        return replace == that.replace &&
                name.equals(that.name) &&
                Objects.equals(rawValue, that.rawValue) &&
                Objects.equals(rawPatch, that.rawPatch) &&
                Objects.equals(where, that.where);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, rawValue, rawPatch, replace, where);
    }

    public ExpressionValue getWhere() {
        return where.getExpression();
    }

    public boolean hasWhere() {
        return Objects.nonNull(where.getExpression());
    }

    public FilteredSelection getWhereSelection() {
        return where;
    }
}
