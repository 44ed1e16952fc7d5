/*
 * Builds RDF paths as doubly linked chains of triple-shaped nodes, where each node's subject
 * normally repeats the previous node's object. The public building methods copy the chain and
 * relink the copies, so the receiving path is left unchanged. Several of them return the last node
 * or the first appended node rather than the head, so head() recovers the whole path. Null fields
 * act as wildcards when matching, and equality follows the string rendered from the head up to the
 * receiving node.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class RdfPath {

    /**
     * A single node with every field null; because its subject and object are null, it counts as a
     * wildcard node.
     */
    public static final RdfPath EMPTY = new RdfPath(null, null, null);

    private RdfPath previous;
    private RdfPath next;

    private final String subject;
    private final String predicate;
    private final Object object;

    private RdfPath(String subject, String predicate, Object object) {
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public static RdfPath of(Triple node) {
        Triple triple = validate(node);
        return new RdfPath(triple.getSubject(), triple.getPredicate(), triple.getObject());
    }

    public static RdfPath of(String subject) {
        return new RdfPath(subject, null, null);
    }

    public static RdfPath of(String subject, String predicate, Object value) {
        return new RdfPath(subject, predicate, value);
    }

    @Deprecated
    public RdfPath add(Triple node) {
        // Returns the new last node, not the head; copy() keeps the receiver's own chain
        // untouched.
        return copy().tail().appendInternal(of(validate(node)));
    }

    public RdfPath add(String predicate, Object value) {
        RdfPath tail = tail();
        // A tail with neither predicate nor object is a bare subject, so it is replaced rather
        // than extended: [a,p,b]->[b,null,null] plus (q,c) gives [a,p,b]->[b,q,c], and a lone
        // [s,null,null] plus (p,o) gives [s,p,o].
        if (tail.getPredicate() == null && tail.getObject() == null) {
            RdfPath replacement = RdfPath.of(tail.getSubject(), predicate, value);
            RdfPath copy = copyFrom(head());
            // copyFrom returns the copied tail, so relinking its previous node to the replacement
            // drops the bare-subject copy; the result is the last node of the new path.
            return copy.hasPrevious() ? copy.previous.appendNotValidate(replacement) : replacement;
        }
        return addNotSafe(predicate, value);
    }

    /**
     * Adds a node after the tail without trying to reuse the previous one, if
     * they match. The new node's subject is the object of the tail.
     *
     * e.g. [s,p,o] + (p1,o1) results in [s,p,o] -> [o,p1,o1]
     */
    RdfPath addNotSafe(String pred, Object val) {
        RdfPath copy = copyFrom(head());

        return copy.appendNotValidate(new RdfPath(Objects.toString(copy.object, null), pred, val));
    }

    public RdfPath append(RdfPath pathToAppend) {
        // Both paths are copied, so neither input is relinked; the returned node is the first node
        // of the appended part, and its head() gives the whole path.
        final RdfPath copyToAppend = Objects.requireNonNull(pathToAppend, "Cannot append null path!").copy();
        final RdfPath currentCopy = copy();
        final RdfPath newTail = currentCopy.tail().appendInternal(copyToAppend);
        return Objects.requireNonNull(newTail, "Build new null path tail!");
    }

    public <E> E reduce(BiFunction<RdfPath, E, E> reducer) {
        return reduce(null, reducer, triple -> true);
    }

    public <E> E reduce(E initialValue, BiFunction<RdfPath, E, E> reducer) {
        return reduce(initialValue, reducer, triple -> true);
    }

    /**
     * The reducer runs on a node before the condition is tested, so the first node that fails the
     * condition is still folded in before the walk stops.
     */
    public <E> E reduce(E initialValue, BiFunction<RdfPath, E, E> reducer, Predicate<RdfPath> condition) {
        RdfPath current = head();
        E result = initialValue;
        do {
            result = reducer.apply(current, result);
            if (!condition.test(current)) {
                return result;
            }
            current = current.next;
        } while(current != null);

        return result;
    }

    /**
     * Recursive, so stack depth grows with the path length.
     */
    public RdfPath head() {
        if (previous != null) {
            return previous.head();
        }
        return this;
    }

    public RdfPath tail() {
        if (next == null) {
            return this;
        }
        return next.tail();
    }

    /**
     * copyFrom starts at this node, and that copy has no previous link, so earlier nodes are
     * dropped.
     */
    public RdfPath trimHead() {
        return copyFrom(this).head();
    }

    /**
     * Keeps the nodes from the head up to this one; the loop copies backwards, linking each
     * earlier copy in front and moving to its head.
     */
    public RdfPath trimTail() {
        if (!hasNext()) {
            return copy();
        }

        RdfPath current = this;
        RdfPath newHead = current.copyNode();
        while(current.hasPrevious()) {
            current = current.previous;
            newHead = current.copyNode().appendInternal(newHead).head();
        }
        return newHead;
    }

    public RdfPath copy() {
        return copyFrom(head()).head();
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * Returns the copied tail, not the head; callers take head() when they need the start.
     */
    private RdfPath copyFrom(RdfPath start) {
        RdfPath current = start;
        RdfPath newTail = current.copyNode();
        while (current.hasNext()) {
            current = current.next;
            newTail = newTail.appendNotValidate(current.copyNode());
        }
        return newTail;
    }

    public RdfPath next() {
        return next;
    }

    public boolean hasPrevious() {
        return previous != null;
    }

    public RdfPath previous() {
        return previous;
    }

    private RdfPath appendInternal(RdfPath toAdd) {
        if (toAdd != null) {
            // The current object and the new subject must have equal string forms, so object b
            // cannot be followed by subject c; a null on either side skips the check. Any existing
            // next link is overwritten.
            validate(object, toAdd.subject);
            toAdd.previous = this;
            next = toAdd;
        }
        return toAdd;
    }

    private RdfPath appendNotValidate(RdfPath toAdd) {
        if (toAdd != null) {
            toAdd.previous = this;
            next = toAdd;
        }
        return toAdd;
    }

    private RdfPath copyNode() {
        return new RdfPath(subject, predicate, object);
    }

    private static Triple validate(Triple node) {
        return Objects.requireNonNull(node, "Path node cannot be null");
    }

    private static void validate(Object last, Object newNode) {
        if (last != null && newNode != null && !last.toString().equals(newNode.toString())) {
            throw new IllegalArgumentException(
                    String.format("The last path value %s does not match the next subject %s", last, newNode)
            );
        }
    }

    public Triple getNode() {
        return new Triple(subject, predicate, object);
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

    public int depth() {
        RdfPath current = head();
        int count = 1;
        while(current.hasNext()) {
            count++;
            current = current.next;
        }
        return count;
    }

    @Override
    public String toString() {
        // Renders the head as a full triple and each later node up to this one as /<p> <o>, so
        // nodes of one path at different positions give different strings.
        return reduce(null, (node, prev) -> (prev != null ? prev + "/" : "") + (prev != null ? "<" + node.getPredicate() + "> <" + node.getObject() + ">" : node.getNode().toString()), triple -> triple != this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RdfPath)) return false;
        RdfPath rdfPath = (RdfPath) obj;
        // Equality and hashing both use that string, so they compare the chain from the head to
        // this node.
        return Objects.equals(toString(), rdfPath.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }

    /**
     * Null arguments match anything; only this node's fields are compared, not the rest of the
     * path.
     */
    public boolean matchWildcard(String subject, String predicate, Object value) {
        return matches(getSubject(), subject)
                && matches(getPredicate(), predicate)
                && matches(getObject(), value);
    }

    private static boolean matches(Object value, Object template) {
        return template == null || template.equals(value);
    }

    public boolean isWildCardPath() {
        RdfPath current = head();
        boolean result;
        do {
            result = current.isWildCardNode();
            current = current.next;
        } while(current != null && !result);
        return result;
    }

    public boolean isWildCardNode() {
        // A null predicate alone does not make a node a wildcard.
        return subject == null || object == null;
    }
}
