package com.zenvatra.models.query;

import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.IdSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class represents a composite object used as a container for all possible arguments of an operation.
 * The arguments present in this class are not mandatory - the container is backed by {@link LinkedHashMap}.
 */
public class Arguments extends LinkedHashMap<String, Object> {
    public static final String ID = "ID";
    public static final String ORDER = "orderBy";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String WHERE = "where";
    public static final String MUTATION_DATA = "objects";
    public static final String LANG_VALUE = "value";
    public static final String LANG = "lang";
    public static final String ORDER_DIRECTION = "dir";

    public static final String USER_LANGUAGES = "Accept-Language";

    /**
     * Create an empty {@link Arguments}.
     */
    public Arguments() {
        super();
    }

    /**
     * Create a new {@link Arguments} with the given map as an initial set of arguments.
     *
     * @param map - an initial set of arguments to use as arguments of the returned instance.
     */
    public Arguments(Map<? extends String, ?> map) {
        super(map);
    }

    /**
     * Obtain the ID argument used.
     * <p><b>Note</b> regardless of the value of the ID argument the returned value is always converted to either {@code null} or a
     * {@link List} of {@link String}s.</p>
     *
     * @return an {@link Optional} of {@link List} of {@link String} subjects used as the ID argument of the operation.
     */
    @SuppressWarnings("unchecked")
    public Optional<List<String>> getId() {
        // Only cast here, never converted. A value that was stored through the map constructor or
        // put, rather than setId, and is not a List throws ClassCastException.
        return Optional.ofNullable((List<String>) this.get(ID));
    }

    /**
     * Set a new ID argument for the operation.
     * <p>The set ID argument could be a single object which would by enclosed in a singleton {@link List} or a non-empty either
     * {@link List} or a {@link Set} of URIs.</p>
     * <p>It is imperative to understand that this method should only be used if there is a need to override the ID argument at runtime.</p>
     *
     * @param id - an argument to be used as the new ID argument.
     */
    public void setId(Object id) {
        // Null removes the key and a String becomes a one-element list. A collection is copied
        // into a new ArrayList, so later changes to the caller's collection are not seen. Element
        // types are not checked, and an empty collection is stored as an empty list.
        if (id == null) {
            remove(ID);
        } else if (id instanceof String) {
            put(ID, Collections.singletonList(id));
        } else if (id instanceof Collection) {
            put(ID, new ArrayList<>((Collection<?>) id));
        } else {
            throw new IllegalArgumentException("ID argument could be a 'String' or 'java.util.Collection' but got: " + id);
        }
    }

    /**
     * Reads the ID list only from the where argument, never from the ID key. Without a where
     * argument the result is an empty list.
     */
    public List<String> resolveId() {
        return getWhere()
                .map(IdSelector::extractAndRemoveIds)
                .orElseGet(Collections::emptyList);
    }

    /**
     * Obtain the limit argument used.
     * <p><b>Note</b> regardless of the value of the limit argument the returned value is converted to either {@code null}
     * or a {@link Long}.</p>
     *
     * @return the {@link Optional} containing the limit argument used.
     * If the object returned is not empty, the object returned could be obtained through {@link #get(Object)}.
     */
    public Optional<Long> getLimit() {
        // Only cast here. A limit stored as an Integer or any other non-Long type throws
        // ClassCastException. setLimit boxes to Long.
        return Optional.ofNullable((Long) this.get(LIMIT));
    }

    /**
     * Set a new limit argument for the operation.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the limit argument
     * at runtime.</p>
     *
     * @param limit - the limit to be used by the operation.
     */
    public void setLimit(long limit) {
        // No range check is made, so zero or negative limits are stored as given.
        put(LIMIT, limit);
    }

    /**
     * Obtain the offset argument used.
     * <p><b>Note</b> regardless of the value of the offset argument the returned value is converted to either {@code null}
     * or a {@link Long}.</p>
     *
     * @return the {@link Optional} containing the offset argument used.
     * If the object returned is not empty, the object returned could be obtained through {@link #get(Object)}.
     */
    public Optional<Long> getOffset() {
        return Optional.ofNullable((Long) this.get(OFFSET));
    }

    /**
     * Set a new offset argument for the operation.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the offset argument
     * at runtime.</p>
     *
     * @param offset - the offset to be used by the operation.
     */
    public void setOffset(long offset) {
        // No range check is made, so a negative offset is stored as given.
        put(OFFSET, offset);
    }

    /**
     * Obtain the order argument used.
     * <p><b>Note</b> regardless of the value of the order argument the returned value is converted to either {@code null}
     * or a {@link List} of {@link Order}.</p>
     *
     * @return an {@link Optional} {@link List} of {@link Order}.
     */
    @SuppressWarnings("unchecked")
    public Optional<List<Order>> getOrder() {
        return Optional.ofNullable((List<Order>) this.get(ORDER));
    }

    /**
     * Set a new ORDER argument for the operation.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the ORDER argument
     * at runtime.</p>
     *
     * @param order - a {@link List} of {@link Order} instances to use.
     */
    public void setOrder(List<Order> order) {
        if (order == null) {
            remove(ORDER);
        } else {
            put(ORDER, order);
        }
    }

    /**
     * Obtain the WHERE argument i.e. the argument used for filtering.
     * <p><b>Note</b> regardless of the value of the where argument the returned value is converted to either {@code null}
     * or an {@link ExpressionTerm}. This {@code ExpressionTerm} could also be of type {@link Node} as the operation accepts
     * the property shape as where argument.</p>
     *
     * @return an {@link Optional} {@link ExpressionValue}.
     */
    @SuppressWarnings("unchecked")
    public <E> Optional<ExpressionValue<E>> getWhere() {
        // The generic type is not checked here. A wrong element type fails only later, where the
        // value is used.
        return Optional.ofNullable((ExpressionValue<E>) this.get(WHERE));
    }

    /**
     * Set a new WHERE argument for the operation.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the WHERE argument
     * at runtime.</p>
     *
     * @param expression - a {@link ExpressionValue} used as a WHERE argument.
     */
    public void setWhere(ExpressionValue<?> expression) {
        if (expression == null) {
            remove(WHERE);
        } else {
            put(WHERE, expression);
        }
    }

    /**
     * Get all mutation data of the current operation if such is available otherwise an empty {@link Optional} is returned.
     *
     * @return an {@link Optional} of mutation data.
     * If the object returned is not empty, the object returned could be obtained through {@link #get(Object)}.
     */
    @SuppressWarnings("unchecked")
    public Optional<List<Change>> getChanges() {
        return Optional.ofNullable((List<Change>) this.get(MUTATION_DATA));
    }

    /**
     * Set mutation data for the current {@link Operation} which is being deserialised.
     * <p>The data set in this way will be the mutation data for this operation. The engine assumes the data is being
     * validated against the operation shape i.e. is has a valid operation type and for given type only valid input is provided.</p>
     *
     * @param changes - an {@link List} of {@link Change}.
     */
    public void setChanges(List<Change> changes) {
        if (changes == null) {
            remove(MUTATION_DATA);
        } else {
            put(MUTATION_DATA, changes);
        }
    }

    /**
     * Obtain the lang filter of the argument holder.
     *
     * @return an {@link Optional} {@link LangFilter} used for filtering.
     */
    public Optional<LangFilter> getLangFilter() {
        // The lang key holds either a LangFilter or a String preference, never both. When a String
        // preference is stored, this returns empty.
        Object value = get(LANG);
        if (value instanceof LangFilter) {
            return Optional.of((LangFilter) value);
        }

        return Optional.empty();
    }

    /**
     * Retrieve the language filter preference for the requested field(s) if such is set through the arguments map.
     * The language filter preference corresponds to the language tag to use for the requested fields i.e. <code>en</code>, <code>fr</code>...
     * <p>
     * If no preference is set for the requested field(s) through the arguments map, an empty {@link Optional} is returned.
     * There are two main reasons for that:
     * <ol>
     *     <li>No language was set through the arguments map</li>
     *     <li>No preference for language is preferred (ALL) or preference is left to the engine</li>
     * </ol>
     *
     * @return an {@link Optional} containing the user's language preference tag or an empty {@link Optional} if the user
     * did not choose a specific language (meaning that all available languages are provided) or the engine decides which
     * language to be available.
     * @see #getLangFilter()
     * @see #setLangFilterPreference(String)
     */
    public Optional<String> getLangFilterPreference() {
        // Returns empty when a LangFilter, not a String, is stored under the same key.
        Object value = get(LANG);
        if (value instanceof String) {
            return Optional.of((String) value);
        }

        return Optional.empty();
    }

    /**
     * Set a new lang filter argument for the operation.
     * It is imperative to understand that this method should only be used if there is a need to override the lang filter
     * argument at runtime.
     *
     * @param filter = a {@link LangFilter} instance to use.
     */
    public void setLangFilter(LangFilter filter) {
        if (filter == null) {
            remove(LANG);
        } else {
            put(LANG, filter);
        }
    }

    /**
     * Sets a new filter based on the preferred language for the operation and operation's field if it supports it.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the current
     * language preference at runtime. Also, any {@link LangFilter} already set for the operation and operation's field
     * will be overwritten.</p>
     *
     * @param preference - a {@link String} representing a preferred language in valid BCP47 format, or
     * {@code null} if no language preference is preferred.
     */
    public void setLangFilterPreference(String preference) {
        if (preference == null) {
            remove(LANG);
        } else {
            // Shares its key with setLangFilter, so this replaces any LangFilter, and
            // setLangFilter replaces this preference.
            put(LANG, preference);
        }
    }

    /**
     * Obtain the {@link ExpressionValue} that has to be applied on the intermediate resulting subjects.
     * <p>The possible intermediate subjects are the result of the following pattern:</p>
     * <pre><code>
     *   {property, lang}
     * </code></pre>
     * <p><b><i>property</i> the name of the property</b></p>
     * <p><b><i>lang</i> the name of the {@code lang} argument for the current field</b></p>
     *
     * @return if present returns the {@link ExpressionValue} to be applied on
     * the data returned from <code>{property, lang}</code>.
     */
    @SuppressWarnings("unchecked")
    public <E> Optional<ExpressionValue<E>> getLangValueFilter() {
        // Stored under the "value" key, which is separate from the lang key.
        return Optional.ofNullable((ExpressionValue<E>) this.get(LANG_VALUE));
    }

    /**
     * Set a new VALUE argument for the operation.
     * <p>It is imperative to understand that this method should only be used if there is a need to override the VALUE
     * argument at runtime.</p>
     *
     * @param valueFilter - a {@link ExpressionValue} that should be applied on the set of values in the property.
     */
    public void setLangValueFilter(ExpressionValue<?> valueFilter) {
        if (valueFilter == null) {
            remove(LANG_VALUE);
        } else {
            put(LANG_VALUE, valueFilter);
        }
    }

    /**
     * A Boolean is stored as is. A String becomes true only for "asc" in any case, for example
     * "ASC", and any other text, such as "desc" or "descending", becomes false. Values of other
     * types are ignored and leave any earlier direction in place.
     */
    public void setOrderDirection(Object direction) {
        if (direction == null) {
            remove(ORDER_DIRECTION);
        } else if (direction instanceof Boolean) {
            put(ORDER_DIRECTION, direction);
        } else if (direction instanceof String) {
            // Regardless of the case, the order of Arguments is treated as ascending if 'asc' is used
            put(ORDER_DIRECTION, "asc".equalsIgnoreCase((String) direction));
        }
    }

    public Optional<Boolean> isAscendingOrder() {
        // Empty when no direction has been set.
        return Optional.ofNullable((Boolean) this.get(ORDER_DIRECTION));
    }
}
