package com.zenvatra.soaas.common;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BinaryOperator;

public class CollectionsUtil {

    private CollectionsUtil() {
        // Private constructor which prevents the creation of a util class instance
    }

    /**
     * Adds the given value to the given collection. Null values are not added
     * to the collection
     *
     * @param collection Collection to which to add the value
     * @param value      Value to be added to the collection
     * @return <tt>true</tt> if the collection changed as a result of the call
     * @throws NullPointerException if the collection is null
     * @throws UnsupportedOperationException if the collection does not support the add operation
     */
    public static <E> boolean addIfNotNull(Collection<E> collection, E value) {
        // A null value is skipped and reported as no change. A null collection throws only when
        // the value is non-null.
        if (value != null) {
            return collection.add(value);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNullOrEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Remove from both set elements which are common to them
     *
     * @param setOne Contains values of which some are duplicated in second set
     * @param setTwo Contains values of which some are duplicated in first set
     * <br>Note: Both sets will be modified.
     */
    public static void cleanDuplicates(Set<Object> setOne, Set<Object> setTwo) {
        // Snapshot taken before setOne changes. Without it, the second removal would use the
        // reduced setOne and the common elements would stay in setTwo. For example, {a,b} and
        // {b,c} end as {a} and {c}.
        @SuppressWarnings("CollectionAddedToSelf")
        LinkedHashSet<Object> toAddCopy = new LinkedHashSet<>(setOne);
        setOne.removeAll(setTwo);
        setTwo.removeAll(toAddCopy);
    }


    /**
     * Merge function that fails on any key collision instead of picking a value. In a toMap
     * collector the message shows the first of the two colliding values.
     */
    public static <T> BinaryOperator<T> throwIfSame() {
        return (first, second) -> {
            throw new IllegalStateException(String.format("Found elements with duplicate key: %s", first));
        };
    }
}
