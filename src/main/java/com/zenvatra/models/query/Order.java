/*
 * Describes one sort key: a property reached through a chain of object references, plus a
 * direction. The direction comes from a raw value in which only "DESC", in any case, means
 * descending. The raw text is kept for equality, hashing and display.
 */
package com.zenvatra.models.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Order {
    /**
     * Held as an unmodifiable view or as an empty list, never null.
     */
    private List<String> objectReferenceChain;
    private final String property;
    private final String rawValue;
    private final boolean ascending;
    public static final String TYPENAME_ALIAS = "_typename";

    /**
     * Creates ascending version of the order
     *
     * @param property name of the property
     */
    public Order(List<String> objectReferenceChain, String property) {
        this(objectReferenceChain, property, (String) null);
    }

    /**
     * The default constructor for the order
     *
     * @param property name of the property
     * @param rawValue raw order value, by which the ascending or descending was determined
     */
    public Order(List<String> objectReferenceChain, String property, String rawValue) {
        // Null, or any text other than DESC ignoring case, gives ascending; for example "desc"
        // gives false while "up" gives true.
        this(objectReferenceChain, property, !"DESC".equalsIgnoreCase(rawValue), rawValue);
    }

    public Order(List<String> objectReferenceChain, String property, boolean ascending, String rawValue) {
        this.objectReferenceChain = objectReferenceChain == null ? Collections.emptyList() : Collections.unmodifiableList(objectReferenceChain);
        // Missing raw text is filled in from the direction, so a null raw value ends up as "ASC"
        // and toString always has a direction part.
        this.rawValue = Objects.toString(rawValue, ascending ? "ASC" : "DESC");
        if (TYPENAME_ALIAS.equals(property)) {
            // Interpret the _typename alias the same way a normal __typename property is interpreted
            this.property = "__typename";
        } else {
            this.property = property;
        }
        this.ascending = ascending;
    }

    public static Order asc(List<String> objectReferenceChain, String property) {
        return new Order(objectReferenceChain, property, "ASC");
    }

    public static Order desc(List<String> objectReferenceChain, String property) {
        return new Order(objectReferenceChain, property, "DESC");
    }

    public String getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Order)) return false;
        Order order = (Order) obj;
        // Compares property and raw text only, so the chain and direction are ignored and "desc"
        // differs from "DESC".
        return Objects.equals(property, order.property) && Objects.equals(rawValue, order.rawValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, rawValue);
    }

    public List<String> getObjectReferenceChain() {
        return objectReferenceChain;
    }

    public List<String> getOrderPath() {
        // Sized for the chain plus the property; a null property adds nothing.
        List<String> orderPath = new ArrayList<>(objectReferenceChain.size() + 1);
        orderPath.addAll(getObjectReferenceChain());
        if (getProperty() != null) {
            orderPath.add(getProperty());
        }
        return orderPath;
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        String path = String.join("/", getOrderPath());
        // Example: chain author, property name and raw DESC give "author/name/DESC"; an empty path
        // gives just the raw value.
        return (path.isEmpty() ? "" : path + "/") + rawValue;
    }
}
