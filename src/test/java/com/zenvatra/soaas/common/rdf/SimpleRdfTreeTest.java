/*
 * Builds `SimpleRdfData` from raw triples and queries it through `SimpleRdfTree`. A triple whose
 * subject is `RdfData.RES` and whose predicate is `RES` plus a query name marks a result of that
 * query. `getPath` then follows predicates from the results, and `remove` deletes a path along
 * with everything hanging under it.
 */
package com.zenvatra.soaas.common.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleRdfTreeTest {

    @Test
    void answersPathLookupFromAddedTriples() {
        RdfData data = new SimpleRdfData();
        data.add(RdfData.RES, RdfData.RES + "q", "http://x/a");
        data.add("http://x/a", "http://x/p", "http://x/b");
        data.add("http://x/b", "http://x/name", "v");
        data.add("http://x/c", "http://x/name", "other");

        assertEquals(List.of("http://x/a"), data.getResultIris("q"));
        assertEquals(List.of("q"), data.getQueries());

        RdfTree tree = new SimpleRdfTree(data);
        assertEquals(List.of("http://x/b"), tree.getPath("q", "http://x/p"));
        assertEquals(List.of("v"), tree.getPath("q", "http://x/p", "http://x/name"));
    }

    @Test
    void removingATripleDropsOnlyItsSubtreeFromTreeAndIndex() {
        RdfData data = new SimpleRdfData();
        data.add(RdfData.RES, RdfData.RES + "q", "http://x/a");
        data.add("http://x/a", "http://x/p", "http://x/b");
        data.add("http://x/b", "http://x/name", "v");
        data.add("http://x/b", "http://x/knows", "http://x/c");
        data.add("http://x/c", "http://x/name", "w");
        RdfTree tree = new SimpleRdfTree(data);
        // The path from the result marker through `a` to `b`; extending it with `add` names a
        // triple below `b`.
        RdfPath b = RdfPath.of(RdfData.RES, RdfData.RES + "q", "http://x/a").add("http://x/p", "http://x/b");

        // Removing b's name triple leaves its `knows` edge, so `c` is still reachable.
        assertTrue(tree.remove(b.add("http://x/name", "v")));
        assertEquals(List.of("http://x/c"), tree.getPath("q", "http://x/p", "http://x/knows"));
        assertTrue(tree.remove(b));
        // Removing the triple that leads to `b` also drops `c`, which hung only below `b`, from
        // the index that `findAtAnyDepth` searches.
        assertTrue(tree.findAtAnyDepth("http://x/c", null, null).isEmpty());
    }
}
