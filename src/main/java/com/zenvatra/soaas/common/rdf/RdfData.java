package com.zenvatra.soaas.common.rdf;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Statement;

/**
 * Generic container for triple data.
 * It has a simple API for accessing and modifying triple data.
 */
public interface RdfData {

    /**
     * Result triples use this as subject, this plus the query name as predicate, and the result
     * IRI as object.
     */
    String RES = "http://www.zenvatra.com/semantic-object/result/";

    /**
     * Adds a triple content to the data set
     * @param subject subject iri or bnode
     * @param predicate predicate iri
     * @param object subject literal or iri
     */
    void add(String subject, String predicate, Object object);

    /**
     * Adds a statement to the data set
     * @param statement an instance of eclipse/sesame/rdf4j statement interface
     */
    default void add(Statement statement) {
        // Subject and predicate become strings, while the object is passed on as the rdf4j Value
        // itself.
        add(statement.getSubject().stringValue(), statement.getPredicate().stringValue(), statement.getObject());
    }

    /**
     * Removes an exact match from the data
     * @param subject subject iri or bnode
     * @param predicate predicate iri
     * @param object subject literal or iri
     * @return true if removed
     */
    boolean remove(String subject, String predicate, Object object);

    /**
     * Gets iris from nodes that contain results for given query name.
     * @param queryName query name. If null all possible results are returned.
     * @return collection of string iris
     * @example getResultIris('productInfo') can return:\n
     *          [http://dbpedia.org/resource/3M, http://dbpedia.org/resource/Apple_Inc.] or\n
     *          [http://dbpedia.org/resource/3M].
     */
    default Collection<String> getResultIris(String queryName) {
        // A null predicate matches every query, so all results are returned.
        return getTriples(
                RES,
                queryName == null ? null : RES + queryName,
                null
        ).stream()
                .map(Triple::getObject)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    /**
     * Gets all query names
     * @return all result query names
     * @example can produce [productInfo, productCapitalizer]
     */
    default Collection<String> getQueries() {
        // Each predicate appears once, with the prefix stripped, e.g. RES + "productInfo" gives
        // "productInfo".
        return getTriples(RES, null, null).stream()
                .map(Triple::getPredicate)
                .distinct()
                .map(Object::toString)
                .map(pred -> pred.replaceFirst(RES, ""))
                .collect(Collectors.toList());
    }

    default Collection<Triple> getAllTriples() {
        return getTriples(null, null, null);
    }

    /**
     * Adds all triples from the other data set into this one.
     *
     * @param other other RdfData instance
     * @return this instance
     */
    default RdfData merge(RdfData other) {
        // Adds into this instance and returns it, so calls can be chained.
        other.forEach(triple -> add(triple.getSubject(), triple.getPredicate(), triple.getObject()));
        return this;
    }

    Collection<Triple> getTriples(String subject, String predicate, Object object);

    void forEach(Consumer<Triple> action);

    Map<String, Collection<Object>> get(String subject);

    Collection<Object> get(String subject, String predicate);

    default Object getFirst(String subject, String predicate) {
        Collection<Object> values = get(subject, predicate);
        // Relies on get giving an empty collection, not null, when nothing matches. Which value is
        // first depends on that collection's iteration order.
        if (values.isEmpty()) {
            return null;
        }
        return values.iterator().next();
    }

    boolean isEmpty();

    /**
     * Sets a value reader to be used in case where value is in a format which differs from the default one
     *
     * @param valueReader value reader
     */
    void setValueReader(ValueReader valueReader);

    ValueReader getValueReader();

}
