package com.zenvatra.models.shacl;

/**
 * A part of a SHACL shape that prints itself as Turtle. A leaf node prints {@code sh:<name> <value> ; }.
 */
public interface ShaclNode {

    String getName();

    Object getValue();

    void addValues(Object value);

    String toTurtle();
}
