/*
 * Keeps RDF triples in two forms: a tree of Node objects, in which each chain of linked triples
 * from the root forms a path, and a flat RdfData index used for subject, predicate and object
 * lookups. Each add method writes to both. Removal keeps the index in step through a
 * DeleteListener that receives every triple dropped from the tree. Building from RdfData starts at
 * triples whose subject is the result IRI prefix and follows objects as the next subjects, depth
 * first. Path queries walk the tree segment by segment with null as a wildcard, while
 * findAtAnyDepth, forEach and getResultIris read only the index.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class SimpleRdfTree implements RdfTree {

    /**
     * Sentinel root. Its values hold the subjects of top-level triples and its children are keyed
     * by (subject, predicate). Its null parent subject marks triples from the root during removal.
     */
    private final Node nodes = new Node(null, null, null);
    /**
     * Flat index kept alongside the tree. It can also hold triples that lie on no tree path,
     * because the RdfData constructor merges the whole input into it.
     */
    private final RdfData indexData = new SimpleRdfData();
    private ValueReader valueReader = SimpleValueReader.INSTANCE;

    public SimpleRdfTree() {
    }

    /**
     * Copies the value reader and replays every path of the source, so the copy's index is rebuilt
     * from those paths rather than copied.
     */
    public SimpleRdfTree(RdfTree copyFrom) {
        setValueReader(copyFrom.getValueReader());

        copyFrom.forEachPath(this::add);
    }

    /**
     * Root results are all triples whose subject is the result IRI prefix, each turned into a
     * one-segment path. Empty data with no roots gives an empty tree, but non-empty data without a
     * root is rejected.
     */
    public SimpleRdfTree(RdfData rdfData) {
        Objects.requireNonNull(rdfData, "Input data is required!");
        List<RdfPath> rootResults = rdfData.getTriples("http://www.zenvatra.com/semantic-object/result/", null, null).stream()
                .map(RdfPath::of)
                .collect(Collectors.toList());
        if (rootResults.isEmpty()  && !rdfData.isEmpty()) {
            throw new IllegalArgumentException("At least one root result should be provided");
        }
        convertRdfDataToTree(rdfData, rootResults);
    }

    /**
     * Unlike the other data constructor, this one rejects an empty root list even when the data is
     * empty.
     */
    public SimpleRdfTree(RdfData rdfData, List<RdfPath> rootResults) {
        Objects.requireNonNull(rdfData, "Input data is required!");
        Objects.requireNonNull(rootResults, "root results are required!");
        if (rootResults.isEmpty()) {
            throw new IllegalArgumentException("At least one root result should be provided");
        }
        convertRdfDataToTree(rdfData, rootResults);
    }

    /**
     * Roots are added first so that each expansion has a path to extend. The final merge puts
     * every input triple into the index, including triples no root reaches; findAtAnyDepth and
     * forEach will see those, but path queries will not.
     */
    private void convertRdfDataToTree(RdfData rdfData, List<RdfPath> rootResults) {
        // Indexes roots path
        rootResults.forEach(this::add);
        // Iterates the whole input data and adds the paths to the tree
        for (RdfPath rootResult : rootResults) {
            // A fresh visited set for each root lets a subject already expanded under one root be
            // expanded again under another.
            iterateDataMap(rdfData, rootResult, new HashSet<>());
        }
        // Adds other unreached part of the paths
        indexData.merge(rdfData);
    }

    /**
     * Expands depth first. The object of the path's last segment becomes the next subject, and
     * each of that subject's predicate/value pairs becomes a longer path. Example: with triples A
     * p B and B q C, a path ending in A gains ...A p B and then ...A p B q C.
     */
    private void iterateDataMap(RdfData rdfData, RdfPath parentPath, Set<Object> visited) {
        String subject = parentPath.tail().getObject().toString();

        Map<String, Collection<Object>> predicateMap = rdfData.get(subject);
        // Only subjects that have outgoing triples are tracked, so a value with none simply ends
        // the path. A subject already expanded still gets its incoming edge added, but is not
        // expanded again. That covers both a cycle such as A p B, B q A and a subject reached
        // through a second branch of the same root.
        if (!predicateMap.isEmpty()) {
            if (visited.contains(subject)) {
                return;
            }
            visited.add(subject);
        }

        for (Map.Entry<String, Collection<Object>> predicateValue : predicateMap.entrySet()) {
            String predicate = predicateValue.getKey();
            for (Object value : predicateValue.getValue()) {
                RdfPath addedPath = add(parentPath, predicate, value);
                iterateDataMap(rdfData, addedPath, visited);
            }
        }
    }

    /**
     * Adds every segment to the tree, but only the head and tail triples to the index. The
     * identity check keeps a one-segment path, whose head is its tail, from being indexed twice.
     */
    @Override
    public void add(RdfPath path) {
        nodes.add(Objects.requireNonNull(path, "RdfPath cannot be null"));
        RdfPath head = path.head();
        indexData.add(head.getSubject(), head.getPredicate(), head.getObject());
        RdfPath tail = path.tail();
        if (head != tail) {
            indexData.add(tail.getSubject(), tail.getPredicate(), tail.getObject());
        }
    }

    /**
     * Extends the path by one segment, stores the result in the tree and indexes only the new
     * triple. The returned path can be extended again, which is how iterateDataMap grows paths.
     */
    @Override
    public RdfPath add(RdfPath path, String predicate, Object object) {
        RdfPath newPath = path.add(predicate, object);
        nodes.add(newPath);
        indexData.add(newPath.getSubject(), predicate, object);
        return newPath;
    }

    /**
     * Stores the triple as a top-level entry under the root and adds the subject to the root's
     * values.
     */
    @Override
    public void add(String subject, String predicate, Object object) {
        Objects.requireNonNull(subject, "Subject cannot be null");
        Objects.requireNonNull(predicate, "Predicate cannot be null");
        Objects.requireNonNull(object, "Object cannot be null");
        nodes.add(subject, predicate, object);
        indexData.add(subject, predicate, object);
    }

    /**
     * Walking the full pattern from the head finds the node that holds the last segment. Removing
     * the tail object there also drops the triples hanging off it, and emptied ancestors are
     * pruned. Returns false when the path is not found or nothing was removed.
     */
    @Override
    public boolean remove(RdfPath path) {
        Node node = nodes.selectNode(path.head());
        if (node == null) {
            return false;
        }
        return node.remove(path.tail(), updateIndexOnRemovedNode());
    }

    /**
     * Keeps the index in step with the tree by removing each triple the tree reports as deleted.
     */
    private DeleteListener updateIndexOnRemovedNode() {
        return (subject, predicate, object) -> {
            if (subject == null) {
                // Values of the root node have no subject
                return;
            }
            this.indexData.remove(subject, predicate, object);
        };
    }

    /**
     * Collects every path whose first triple has, as its object, the object of newParent's last
     * segment, and removes them all. Each collected path longer than one triple is then re-added
     * after newParent's tail, minus its first triple. Example: a collected path (R, a, X)(X, b, Y)
     * comes back as newParent's tail followed by (X, b, Y).
     */
    @Override
    public void moveTo(RdfPath newParent) {
        RdfPath parentTail = newParent.tail();
        String oldRoot = parentTail.getObject().toString();
        List<RdfPath> pathsToMove = stream()
                .filter(path -> path.head().matchWildcard(null, null, oldRoot))
                .collect(Collectors.toList());
        // All removals happen before any re-add, so removing one match cannot delete triples just
        // re-added for another.
        pathsToMove.forEach(this::remove);
        for (RdfPath toMove : pathsToMove) {
            RdfPath headToMove = toMove.head();
            // A single-triple path has nothing below its head, so it is only removed.
            if (headToMove.hasNext()) {
                add(parentTail.append(headToMove.next().trimHead()));
            }
        }
    }

    @Override
    public Collection<String> getResultIris(String queryName) {
        return indexData.getResultIris(queryName);
    }

    /**
     * Takes the last triple of every tree path, in depth-first order. The set keeps one copy of a
     * triple that several paths reach.
     */
    @Override
    public Collection<Triple> getAllTriples() {
        Set<Triple> triples = new LinkedHashSet<>();
        nodes.forEachPath(rdfPath -> triples.add(rdfPath.tail().getNode()));
        return triples;
    }

    /**
     * A null pattern yields an empty list instead of a walk of the tree.
     */
    @Override
    public Collection<Triple> select(RdfPath pathPattern) {
        if (pathPattern == null) {
            return Collections.emptyList();
        }
        return nodes.traverse(pathPattern.head());
    }

    /**
     * Reads the flat index, so it finds triples at any position, including triples that lie on no
     * tree path.
     */
    @Override
    public Collection<Triple> findAtAnyDepth(String subject, String predicate, Object value) {
        return indexData.getTriples(subject, predicate, value);
    }

    @Override
    public Collection<RdfPath> selectPaths(RdfPath pathPattern) {
        return stream()
                .filter(matchPath(pathPattern))
                .collect(Collectors.toList());
    }

    /**
     * A path matches only a pattern of the same depth whose segments each match in order, with
     * null pattern parts acting as wildcards. The loop returns true once the path's last segment
     * matches and false at the first mismatch.
     */
    private static Predicate<? super RdfPath> matchPath(RdfPath pattern) {
        return path -> {
            if (path.depth() != pattern.depth()) {
                return false;
            }
            RdfPath current = path.head();
            RdfPath currentPattern = pattern.head();
            while (matchPaths(current, currentPattern)) {
                if (!current.hasNext()) {
                    return true;
                }
                current = current.next();
                currentPattern = currentPattern.next();
            }
            return false;
        };
    }

    private static boolean matchPaths(RdfPath path, RdfPath pattern) {
        return path.matchWildcard(pattern.getSubject(), pattern.getPredicate(), pattern.getObject());
    }

    /**
     * Each path is emitted after all the paths below it.
     */
    @Override
    public Stream<RdfPath> inOrderStream() {
        return nodes.inOrderStream();
    }

    /**
     * Each path is emitted before the paths below it.
     */
    @Override
    public Stream<RdfPath> preOrderStream() {
        return nodes.preOrderStream();
    }

    /**
     * With no names, lists the result IRIs of every query. Otherwise the first name picks result
     * triples by predicate: the result prefix plus the name, or any predicate when the name is
     * null. Each further name is a predicate one level deeper, with any subject and object.
     * Example: getPath("q", "label") builds the pattern (prefix, prefix+"q", any)(any, "label",
     * any) and returns the String objects it reaches; objects of other types are dropped.
     */
    @Override
    public Collection<String> getPath(String... path) {
        if (path == null || path.length == 0) {
            return getQueries().stream()
                    .flatMap(iri -> getResultIris(iri).stream())
                    .collect(Collectors.toList());
        }
        RdfPath rdfPath = RdfPath.of("http://www.zenvatra.com/semantic-object/result/",
                path[0] == null ? null : "http://www.zenvatra.com/semantic-object/result/" + path[0],
                null);
        for (int i = 1; i < path.length; i++) {
            rdfPath = rdfPath.add(new Triple(null, path[i], null));
        }
        return select(rdfPath).stream()
                .map(Triple::getObject)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * Grafts another tree onto this one. Each path here that ends in one of the added tree's
     * result IRIs receives every added path of depth two or more whose first triple has that IRI
     * as its object, minus that first triple. Added paths of depth one, or whose first object ends
     * no path here, contribute nothing.
     */
    @Override
    public void merge(RdfTree added) {
        if (added.isEmpty()) {
            return;
        }
        Set<String> results = new LinkedHashSet<>(added.getResultIris(null));
        // Filled completely before any add, so paths created by the graft are not matched again.
        // Each list holds every path here that ends in that value.
        Map<String, List<RdfPath>> knownPaths = new LinkedHashMap<>();

        forEachPath(path -> {
            String lastValue = path.tail().getObject().toString();
            if (results.contains(lastValue)) {
                knownPaths.computeIfAbsent(lastValue, val -> new LinkedList<>())
                        .add(path);
            }
        });

        added.stream()
                .filter(path -> path.depth() > 1)
                .forEach(path -> {
                    // Example: if a path P here ends in R and the added tree holds (S, a, R)(R, b,
                    // V), then P gains (R, b, V) at its end.
                    RdfPath head = path.head();
                    List<RdfPath> rdfPaths = knownPaths.getOrDefault(head.getObject().toString(), Collections.emptyList());
                    for (RdfPath rdfPath : rdfPaths) {
                        add(rdfPath.append(head.next().trimHead()));
                    }
                });
    }

    @Override
    public void setValueReader(ValueReader valueReader) {
        this.valueReader = valueReader;
    }

    @Override
    public ValueReader getValueReader() {
        return valueReader;
    }

    /**
     * Iterates the index, not the tree, so it includes triples the RdfData constructor merged
     * without a path.
     */
    @Override
    public void forEach(Consumer<Triple> tripleConsumer) {
        indexData.forEach(tripleConsumer);
    }

    @Override
    public void forEachPath(Consumer<RdfPath> pathConsumer) {
        nodes.forEachPath(pathConsumer);
    }

    /**
     * Receives each triple removed from the tree. A null subject means the triple came from the
     * root's values.
     */
    @FunctionalInterface
    private interface DeleteListener {
        void onDelete(String subject, String predicate, Object object);
    }

    /**
     * One level of the tree. values holds the objects of triples (parentSubject, parentPredicate,
     * value), and data holds child nodes keyed by (subject, predicate), where the subject is
     * normally one of this node's values. All values of a node share one child map, so walks pick
     * the children whose subject equals the value being followed. Example: adding (A, p, B)(B, q,
     * C) puts A in the root's values, B in child (A, p), and C in that child's child (B, q).
     */
    private static class Node {

        private final String parentSubject;
        private final String parentPredicate;
        private final Node parent;
        /**
         * Both collections are created lazily, and null and empty both count as empty.
         */
        private Set<Object> values;
        // subject+predicate=>Node
        private Map<Pair<String, String>, Node> data;

        Node(String parentSubject, String parentPredicate, Node parent) {
            this.parentSubject = parentSubject;
            this.parentPredicate = parentPredicate;
            this.parent = parent;
        }

        /**
         * Records the subject among this node's own values, then puts the object into the
         * (subject, predicate) child, creating that child if needed. It returns the child so that
         * a path can continue from it.
         */
        Node add(String subject, String predicate, Object object) {
            addValue(subject);
            return getData().computeIfAbsent(Pair.of(subject, predicate), key -> new Node(key.getKey(), key.getValue(), this))
                    .addValue(object);
        }

        /**
         * The lambda adds a segment under this node when it is given no child node, or under the
         * given node otherwise, and returns the node it reached.
         */
        Node add(RdfPath path) {
            return path.reduce((node, childNode) -> {
                if (childNode == null) {
                    // The head
                    return this.add(node.getSubject(), node.getPredicate(), node.getObject());
                }
                return childNode.add(node.getSubject(), node.getPredicate(), node.getObject());
            });
        }

        /**
         * Null objects are never stored, so a value set never holds null.
         */
        private Node addValue(Object object) {
            if (object != null) {
                getValues().add(object);
            }
            return this;
        }

        /**
         * Even a read through this getter creates the map, which can leave an empty map behind;
         * isEmpty treats that the same as null.
         */
        private Map<Pair<String, String>, Node> getData() {
            if (data == null) {
                data = new LinkedHashMap<>();
            }
            return data;
        }

        private Set<Object> getValues() {
            if (this.values == null) {
                this.values = new LinkedHashSet<>();
            }
            return values;
        }

        void forEachPath(Consumer<RdfPath> pathConsumer) {
            traverseDepthFirst(null, pathConsumer);
        }

        /**
         * The subject check keeps only the children that hang off the value the parent path ends
         * in, because sibling values share one child map. Each path is handed out before its
         * descendants.
         */
        private void traverseDepthFirst(RdfPath parent, Consumer<RdfPath> pathConsumer) {
            if (data == null || data.isEmpty()) {
                return;
            }

            for (Map.Entry<Pair<String, String>, Node> subjectPredicates : data.entrySet()) {
                String subject = subjectPredicates.getKey().getKey();
                if (parent!= null && !parent.getObject().equals(subject)) {
                    continue;
                }
                String predicate = subjectPredicates.getKey().getValue();
                Node node = subjectPredicates.getValue();

                for (Object value : node.getValues()) {
                    RdfPath path = createOrAppend(parent, subject, predicate, value);
                    pathConsumer.accept(path);
                    node.traverseDepthFirst(path, pathConsumer);
                }
            }
        }

        /**
         * A head path is created fresh; a deeper path extends the parent with addNotSafe.
         */
        private RdfPath createOrAppend(RdfPath parent, String subject, String predicate, Object value) {
            if (parent == null) {
                return RdfPath.of(subject, predicate, value);
            }
            return parent.addNotSafe(predicate, value);
        }

        Stream<RdfPath> inOrderStream() {
            return stream(null, inOder());
        }

        Stream<RdfPath> preOrderStream() {
            return stream(null, preOder());
        }

        private static BiFunction<RdfPath, Node, Stream<RdfPath>> preOder() {
            return (path, node) -> Stream.concat(Stream.of(path), node.stream(path, preOder()));
        }

        private static BiFunction<RdfPath, Node, Stream<RdfPath>> inOder() {
            return (path, node) -> Stream.concat(node.stream(path, inOder()), Stream.of(path));
        }

        /**
         * Lazy counterpart of traverseDepthFirst. The order function decides whether a path comes
         * before or after its descendants, and it recurses by calling stream again on the child
         * node.
         */
        Stream<RdfPath> stream(RdfPath parent, BiFunction<RdfPath, Node, Stream<RdfPath>> order) {
            if (data == null || data.isEmpty()) {
                return Stream.empty();
            }
            return data.entrySet().stream()
                    .filter(filterByParent(parent))
                    .flatMap(subjectEntry -> iterateValues(parent,
                            subjectEntry.getKey().getKey(),
                            subjectEntry.getKey().getValue(),
                            subjectEntry.getValue(),
                            order));
        }

        /**
         * With no parent, every child qualifies; otherwise only children whose subject is the
         * parent path's last object.
         */
        private Predicate<Map.Entry<Pair<String, String>, Node>> filterByParent(RdfPath parent) {
            return entry -> parent == null || parent.tail().getObject().equals(entry.getKey().getKey());
        }

        private Stream<? extends RdfPath> iterateValues(RdfPath parent,
                                                        String subject,
                                                        String predicate,
                                                        Node subNode,
                                                        BiFunction<RdfPath, Node, Stream<RdfPath>> order) {
            return subNode.getValues().stream()
                    .flatMap(applyOrder(parent, subject, predicate, subNode, order));
        }

        private Function<Object, Stream<? extends RdfPath>> applyOrder(RdfPath parent,
                                                                      String subject,
                                                                      String predicate,
                                                                      Node subNode,
                                                                      BiFunction<RdfPath, Node, Stream<RdfPath>> order) {
            return value -> order.apply(createOrAppend(parent, subject, predicate, value), subNode);
        }

        /**
         * Collects the triples a pattern matches from this node. The linked set drops duplicates
         * and keeps the walk order.
         */
        Set<Triple> traverse(RdfPath path) {
            Set<Triple> resultTriples = new LinkedHashSet<>();
            traverseInternal(path, (triple, node) -> resultTriples.add(triple));
            return resultTriples;
        }

        /**
         * Matches one pattern segment at this node, treating null parts as wildcards. It uses a
         * direct key lookup when subject and predicate are both given and scans the children
         * otherwise. When a next segment exists, the walk continues from each matched child node,
         * and only the last segment's matches are reported, together with the node that holds
         * them.
         */
        private void traverseInternal(RdfPath path, BiConsumer<Triple, Node> resultConsumer) {
            if (path == null) {
                return;
            }
            String subject = path.getSubject();
            String predicate = path.getPredicate();
            Object object = path.getObject();
            if (subject != null) {
                if (predicate != null) {
                    filterByKnownPredicate(resultConsumer, subject, predicate, object, path.next());
                } else {
                    filterByAnyPredicate(resultConsumer, subject, object, path.next());
                }
            } else if (predicate != null) {
                filterByPredicate(resultConsumer, predicate, object, path.next());
            } else {
                filterByObject(resultConsumer, object, path.next());
            }
        }

        /**
         * Matches on the object alone across all children. On the last segment every matching
         * value is reported; otherwise a child with at least one match is entered once.
         */
        private void filterByObject(BiConsumer<Triple, Node> resultTriples,
                                    Object object,
                                    RdfPath next) {
            if (data == null) {
                return;
            }
            Predicate<Object> valueTest = valueComparator(object);
            for (Map.Entry<Pair<String, String>, Node> perSubject : data.entrySet()) {
                String subj = perSubject.getKey().getKey();
                String pred = perSubject.getKey().getValue();
                Node node = perSubject.getValue();
                Stream<Object> valueStream = node.getValues().stream()
                        .filter(valueTest);
                if (next == null) {
                    valueStream
                            .map(val -> new Triple(subj, pred, val))
                            .forEach(triple -> resultTriples.accept(triple, node));
                    continue;
                }
                if (valueStream.findAny().isPresent()) {
                    node.traverseInternal(next, resultTriples);
                }
            }
        }

        /**
         * Plain equality test; a null pattern object matches only a null value.
         */
        private static Predicate<Object> valueComparator(Object object) {
            return other -> {
                if (object == null && other == null) {
                    return true;
                } else if (object != null) {
                    return object.equals(other);
                }
                return false;
            };
        }

        /**
         * Scans every child with the given predicate, whatever its subject.
         */
        private void filterByPredicate(BiConsumer<Triple, Node> resultTriples,
                                       String predicate,
                                       Object object,
                                       RdfPath next) {
            if (data == null) {
                return;
            }
            for (Map.Entry<Pair<String, String>, Node> entry : data.entrySet()) {
                String subject = entry.getKey().getKey();
                if (!entry.getKey().getValue().equals(predicate)) {
                    continue;
                }
                Node node = entry.getValue();
                if (object != null) {
                    returnValueOrContinue(subject, predicate, object, next, node, resultTriples, node.getValues());
                } else {
                    appendNodeValuesOrContinue(subject, predicate, resultTriples, next, node);
                }
            }
        }

        /**
         * With no object to match, the last segment reports every value of the node, and any
         * earlier segment descends into it.
         */
        private void appendNodeValuesOrContinue(String subject,
                                                String predicate,
                                                BiConsumer<Triple, Node> resultTriples,
                                                RdfPath next, Node node) {
            if (next == null) {
                appendValues(subject, predicate, node.getValues(), resultTriples, node);
            } else {
                node.traverseInternal(next, resultTriples);
            }
        }

        private static void appendValues(String subject,
                                         String predicate,
                                         Collection<Object> values,
                                         BiConsumer<Triple, Node> resultTriples,
                                         Node node) {
            for (Object value : values) {
                resultTriples.accept(new Triple(subject, predicate, value), node);
            }
        }

        /**
         * Finds the child with a single map lookup keyed by subject and predicate.
         */
        private void filterByKnownPredicate(BiConsumer<Triple, Node> resultTriples,
                                            String subject,
                                            String predicate,
                                            Object object,
                                            RdfPath next) {
            if (data == null) {
                return;
            }
            Node node = data.get(Pair.of(subject, predicate));
            if (node == null) {
                return;
            }
            if (object != null) {
                returnValueOrContinue(subject, predicate, object, next, node, resultTriples, node.getValues());
            } else {
                // add all values
                appendNodeValuesOrContinue(subject, predicate, resultTriples, next, node);
            }
        }

        /**
         * Scans every child with the given subject, whatever its predicate.
         */
        private void filterByAnyPredicate(BiConsumer<Triple, Node> resultTriples,
                                          String subject,
                                          Object object,
                                          RdfPath next) {
            if (data == null) {
                return;
            }
            for (Map.Entry<Pair<String, String>, Node> entry : data.entrySet()) {
                if (entry.getKey().getKey().equals(subject)) {
                    String pred = entry.getKey().getValue();
                    Node node = entry.getValue();
                    if (object != null) {
                        returnValueOrContinue(subject, pred, object, next, node, resultTriples, node.getValues());
                    } else {
                        appendNodeValuesOrContinue(subject, pred, resultTriples, next, node);
                    }
                }
            }
        }

        /**
         * Checks only for the exact object. On the last segment it is reported as a triple;
         * otherwise the walk continues into the node.
         */
        private void returnValueOrContinue(String subject,
                                           String pred,
                                           Object object,
                                           RdfPath next,
                                           Node node,
                                           BiConsumer<Triple, Node> resultTriples,
                                           Collection<Object> values) {
            if (matchObjectValue(object, values)) {
                if (next == null) {
                    resultTriples.accept(new Triple(subject, pred, object), node);
                } else {
                    node.traverseInternal(next, resultTriples);
                }
            }
        }

        private boolean matchObjectValue(Object object, Collection<Object> objects) {
            return objects != null && objects.contains(object);
        }

        /**
         * Returns the node that holds the last match of the pattern, or null when nothing matches.
         * A null pattern means this node itself.
         */
        Node selectNode(RdfPath path) {
            if (path == null) {
                return this;
            }
            Deque<Node> nodes = new LinkedList<>();
            traverseInternal(path, (triple, node) -> nodes.add(node));
            if (nodes.isEmpty()) {
                return null;
            }
            return nodes.getLast();
        }

        boolean isEmpty() {
            return (values == null || values.isEmpty())
                    && (data == null || data.isEmpty());
        }

        /**
         * Removing a value can leave this node empty, so the parent is asked to prune it, and that
         * check can cascade upward. A null object drops every value and child here.
         */
        public boolean remove(RdfPath path, DeleteListener removedNodeLister) {
            boolean removed = removeValue(path.getObject(), removedNodeLister);
            if (removed && parent != null) {
                parent.removeEmptyChildNode(this, removedNodeLister);
            }
            return removed;
        }

        /**
         * This is called on the parent of an emptied node. The emptied node is dropped, and when no
         * other child is keyed by its subject, that subject leaves this node's values too. This
         * node may then be empty in turn, so the check moves up.
         */
        private void removeEmptyChildNode(Node node, DeleteListener removedNodeLister) {
            if (!node.isEmpty()) {
                return;
            }
            Pair<String, String> parentKey = Pair.of(node.parentSubject, node.parentPredicate);
            Node foundNode = getData().get(parentKey);
            if (foundNode != null) {
                getData().remove(parentKey);
                if (getData().keySet().stream().noneMatch(key -> key.getKey().equals(node.parentSubject))) {
                    removeValue(node.parentSubject, removedNodeLister);

                    if (parent != null) {
                        parent.removeEmptyChildNode(this, removedNodeLister);
                    }
                }
            }
        }

        /**
         * A null value clears all values and children of this node. A non-null value removes that
         * value and every child keyed by its string form as subject, since those children continue
         * paths through it. Each removed triple, nested ones included, goes to the listener. With
         * a null value, a node without children returns true straight away.
         */
        private boolean removeValue(Object value, DeleteListener removedNodeLister) {
            Map<Pair<String, String>, Node> localData = getData();
            boolean removedAnything = false;

            List<Map.Entry<Pair<String, String>, Node>> nodesToRemove;
            if (value == null) {
                for (Object object : getValues()) {
                    removedNodeLister.onDelete(parentSubject, parentPredicate, object);
                }
                removedAnything = !getValues().isEmpty();
                getValues().clear();
                if (localData.isEmpty()) {
                    return true;
                }
                nodesToRemove = new ArrayList<>(localData.entrySet());
            } else {
                String subject = value.toString();
                nodesToRemove = localData.entrySet().stream()
                        .filter(entry -> entry.getKey().getKey().equals(subject))
                        .collect(Collectors.toList());

                if (getValues().remove(value)) {
                    removedNodeLister.onDelete(parentSubject, parentPredicate, value);
                    removedAnything = true;
                }
            }

            // The two-argument remove deletes the entry only if it still maps to the same node.
            for (Map.Entry<Pair<String, String>, Node> entry : nodesToRemove) {
                Pair<String, String> key = entry.getKey();
                if (localData.remove(key, entry.getValue())) {
                    removedAnything = true;
                    reportRemovedNode(key, entry.getValue(), removedNodeLister);
                }
            }

            return removedAnything;
        }

        /**
         * Reports this node's own triples, then recurses into all its descendants.
         */
        private static void reportRemovedNode(Pair<String, String> key, Node node, DeleteListener removedNodeLister) {
            for (Object object : node.getValues()) {
                removedNodeLister.onDelete(key.getKey(), key.getValue(), object);
            }
            if (node.data != null) {
                for (Map.Entry<Pair<String, String>, Node> child : node.data.entrySet()) {
                    reportRemovedNode(child.getKey(), child.getValue(), removedNodeLister);
                }
            }
        }
    }
}
