package com.zenvatra.soaas.common.rdf;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Data structure having extended API to store different RDF types of information.
 */
public interface RdfTree {

    /**
     * Same result prefix convention as RdfData: results hang under this subject with RES plus the
     * query name as predicate.
     */
    String RES = "http://www.zenvatra.com/semantic-object/result/";

    String ERROR = RES + "ERROR";

    /**
     * Adds all information from the path into the tree
     *
     * @param path instance to get data from
     */
    void add(RdfPath path);

    /**
     * Adds an information to the tree at the position represented by the path
     *
     * @param path target node where the information to be added
     * @param predicate predicate value
     * @param object object value
     * @return the RdfPath of the added relation from the tree root
     */
    RdfPath add(RdfPath path, String predicate, Object object);

    /**
     * Adds an information to the tree root
     *
     * @param subject root subject
     * @param predicate relation to the predicate
     * @param object object value
     */
    default void add(String subject, String predicate, Object object) {
        // Stored as a one-node path from the tree root.
        add(RdfPath.of(subject, predicate, object));
    }

    /**
     * Removes an exact match from the data
     *
     * @param subject   subject iri or bnode
     * @param predicate predicate iri
     * @param object    subject literal or iri
     * @return true if removed
     */
    default boolean remove(String subject, String predicate, Object object) {
        return remove(RdfPath.of(subject, predicate, object));
    }

    /**
     * Should remove a node and relations to marker root, if applicable.
     *
     * @param path the path to remove
     * @return true in case remove is successful
     */
    boolean remove(RdfPath path);

    /**
     * Moves the current tree to be a subtree of the target path.
     *
     * @param path the path information to move model to
     */
    void moveTo(RdfPath path);

    /**
     * Gets iris from nodes that contain results for given query name.
     *
     * @param queryName query name. If empty all possible results are returned.
     * @return collection of string iris
     * @example getResultIris('productInfo') can return:\n
     * [http://dbpedia.org/resource/3M, http://dbpedia.org/resource/Apple_Inc.] or\n
     * [http://dbpedia.org/resource/3M].
     */
    Collection<String> getResultIris(String queryName);

    /**
     * Obtains data from tree identified by a query name
     *
     * @param queryName query name. If null the results of all queries are selected.
     * @return collection of paths that represent the data
     */
    default Collection<RdfPath> selectResults(String queryName) {
        // Subject RES with a null object selects every result. A null query name leaves the
        // predicate open too, so the results of all queries are returned.
        return selectPaths(
                RdfPath.of(
                        RES,
                        queryName == null ? null : RES + queryName,
                        null
                )
        );
    }

    /**
     * Gets all query names
     *
     * @return all result query names
     * @example can produce [productInfo, productCapitalizer]
     */
    default Collection<String> getQueries() {
        // Each query name appears once, with the prefix stripped from the predicate, e.g. RES +
        // "productInfo" gives "productInfo".
        return select(RdfPath.of(RES, null, null)).stream()
                .map(Triple::getPredicate)
                .distinct()
                .map(Object::toString)
                .map(pred -> pred.replaceFirst(RES, ""))
                .collect(Collectors.toList());
    }

    /**
     * Gets all nodes of the tree
     *
     * @return collection of all triples of the tree
     */
    Collection<Triple> getAllTriples();

    /**
     * Iterates over all nodes of the tree.
     *
     * @param action the consumer to be applied to each element
     */
    void forEach(Consumer<Triple> action);

    /**
     * Iterates over all possible paths in the tree
     *
     * @param action the consumer to be applied to each path
     */
    void forEachPath(Consumer<RdfPath> action);

    /**
     * Select triples from the tree matching the given path.
     *
     * @param path aims to provide a path in the tree containing identificators. Must not be null
     * @return a collection of triples. The collection might be empty.
     */
    Collection<Triple> select(RdfPath path);

    /**
     * Select paths from the tree matching the given path.
     *
     * @param path aims to provide a path in the tree containing identificators. Must not be null
     * @return a collection of paths. The collection might be empty.
     */
    Collection<RdfPath> selectPaths(RdfPath path);

    /**
     * Find a node at any position in the model.
     * @param subject object subject representation
     * @param predicate subject predicate representation
     * @param object subject object representation
     * @return the matching triples. Empty in case no information is found.
     */
    Collection<Triple> findAtAnyDepth(String subject, String predicate, Object object);

    /**
     * Gets all possible paths of the model in preOrder form.
     *
     * @return stream of paths.
     */
    default Stream<RdfPath> stream() {
        // Defaults to preorder, so a node's path comes before the paths of its children.
        return preOrderStream();
    }

    /**
     * Gets all possible paths of the model in inOrder form.
     *
     * @return stream of paths.
     */
    Stream<RdfPath> inOrderStream();

    /**
     * Gets all possible paths of the model in preOrder form.
     *
     * @return stream of paths.
     */
    Stream<RdfPath> preOrderStream();

    /**
     * Obtain the bound objects in the order defined by the path elements
     *
     * @param pathElements the path elements. Must not be null.
     * @return a possibly empty collection of bound object values that match the query in the given order.
     */
    Collection<String> getPath(String... pathElements);

    boolean isEmpty();

    /**
     * Merges all paths of the other tree into this one
     *
     * @param other for merging
     */
    default void merge(RdfTree other) {
        // Adds each path of the other tree in preorder, so parent positions are added before their
        // children.
        other.stream().forEach(this::add);
    }

    /**
     * Sets a value reader to be used in case where value is in a format which differs from the default one
     *
     * @param valueReader value reader
     */
    void setValueReader(ValueReader valueReader);

    ValueReader getValueReader();

}
