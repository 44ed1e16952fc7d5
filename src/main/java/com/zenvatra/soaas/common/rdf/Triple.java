/*
 * Value object for an RDF statement, compared and hashed part by part, so equal triples work as
 * set or map keys.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.Objects;

/**
 * Immutable subject/predicate/object holder. Any part may be null, e.g. in path patterns.
 */
public class Triple {

    private final String subject;
    private final String predicate;
    private final Object object;

    public Triple(String subject, String predicate, Object object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public String getSubject() {
        return subject;
    }

    public String getPredicate() {
        return predicate;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses and is false for null.
        if (!(o instanceof Triple)) return false;
        Triple triple = (Triple) o;
        // Objects.equals treats two null parts as equal, so pattern triples with the same gaps
        // match.
        return Objects.equals(subject, triple.subject) && Objects.equals(predicate, triple.predicate)
                && Objects.equals(object, triple.object);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subject, predicate, object);
    }

    @Override
    public String toString() {
        // Null parts print as <null>, and the object is bracketed whatever its type.
        return "<" + subject + "> <" + predicate + "> <" + object + ">";
    }
}
