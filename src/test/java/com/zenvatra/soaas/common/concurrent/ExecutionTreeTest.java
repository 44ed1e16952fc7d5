/*
 * Tests `ExecutionTree`, which runs an asynchronous worker for each node of a forest and merges
 * the results. `run` builds an executor from three pieces: a worker that answers with the node's
 * name, a merge function that concatenates lists, and `Result::new` as the finisher. It then waits
 * at most five seconds for the outcome. The node's name decides its behaviour: a node whose worker
 * throws is left out together with its subtree, and a node that returns data with an error keeps
 * its data but skips its subtree. The merged data follows the order of the list that was passed
 * in.
 */
package com.zenvatra.soaas.common.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class ExecutionTreeTest {

    /**
     * One shared exception instance lets the assertions find it in the error collection by
     * identity.
     */
    private static final RuntimeException FAILURE = new RuntimeException("failed");

    /**
     * A node that gets a parent adds itself to that parent's children in its constructor, and a
     * node without a parent is a root.
     */
    static class TestNode implements Node<TestNode> {
        final String name;
        final boolean root;
        final List<TestNode> children = new ArrayList<>();

        TestNode(String name, TestNode parent) {
            this.name = name;
            this.root = parent == null;
            if (parent != null) {
                parent.children.add(this);
            }
        }

        @Override
        public boolean isRootNode() {
            return root;
        }

        @Override
        public Collection<TestNode> getNodes() {
            return children;
        }
    }

    static class Response implements ExecutionResponse<List<String>> {
        final List<String> data;
        final Throwable error;

        Response(List<String> data, Throwable error) {
            this.data = data;
            this.error = error;
        }

        @Override
        public List<String> getData() {
            return data;
        }

        @Override
        public Throwable getError() {
            return error;
        }
    }

    /**
     * Built by the finisher from the merged data and the collected errors; the tests show errors
     * is null when nothing failed, and data is null when a root failed.
     */
    static class Result {
        final List<String> data;
        final Collection<Throwable> errors;

        Result(List<String> data, Collection<Throwable> errors) {
            this.data = data;
            this.errors = errors;
        }
    }

    /**
     * Each node's worker answers asynchronously with its name; "fail" nodes fail their future and
     * "error" nodes answer with their name and an error.
     */
    private static Result run(List<TestNode> nodes) throws Exception {
        // The worker ignores its second argument, the parent's response; `supplyAsync` runs each
        // node on the common pool, so the ordering asserted below comes from `ExecutionTree`, not
        // from when the workers finish.
        BiFunction<TestNode, Response, CompletableFuture<Response>> worker = (node, parent) ->
                CompletableFuture.supplyAsync(() -> {
                    if (node.name.startsWith("fail")) {
                        throw FAILURE;
                    }
                    return new Response(List.of(node.name), node.name.startsWith("error") ? FAILURE : null);
                });
        // The merge function copies its first list before appending, so neither argument is
        // modified.
        return ExecutionTree.<TestNode, List<String>, Response, Result>newExecutor(worker, (a, b) -> {
            List<String> all = new ArrayList<>(a);
            all.addAll(b);
            // The five-second `get` turns a future that never completes into a timeout failure
            // instead of a hanging test.
            return all;
        }, Result::new).invoke(nodes).get(5, TimeUnit.SECONDS);
    }

    @Test
    void returnsDataOfEveryNodeInOrder() throws Exception {
        TestNode r1 = new TestNode("r1", null);
        TestNode a = new TestNode("a", r1);
        TestNode a1 = new TestNode("a1", a);
        TestNode a2 = new TestNode("a2", a);
        TestNode b = new TestNode("b", r1);
        TestNode b1 = new TestNode("b1", b);
        TestNode r2 = new TestNode("r2", null);

        // Both roots and every descendant are passed in one flat list, and that list's order is
        // the order expected back.
        Result result = run(List.of(r1, a, a1, a2, b, b1, r2));

        assertEquals(List.of("r1", "a", "a1", "a2", "b", "b1", "r2"), result.data);
        assertNull(result.errors);
    }

    @Test
    void completesWithErrorAndSkipsSubtreeOfFailedNode() throws Exception {
        TestNode root = new TestNode("fail-root", null);
        TestNode a = new TestNode("a", root);
        TestNode a1 = new TestNode("a1", a);
        // The root's future fails, so `a` and `a1` never contribute. Data stays null and the one
        // failure is the only error.
        Result failed = run(List.of(root, a, a1));
        assertNull(failed.data);
        assertTrue(failed.errors.contains(FAILURE));
        assertEquals(1, failed.errors.size(), failed.errors::toString);

        TestNode r = new TestNode("r", null);
        TestNode error = new TestNode("error-b", r);
        TestNode b1 = new TestNode("b1", error);
        TestNode b2 = new TestNode("b2", b1);
        TestNode c = new TestNode("c", r);
        // `error-b` keeps its own name in the data but reports `FAILURE`. Its descendants `b1` and
        // `b2` are skipped, while its sibling `c` still runs.
        Result partial = run(List.of(r, error, b1, b2, c));
        assertEquals(List.of("r", "error-b", "c"), partial.data);
        assertTrue(partial.errors.contains(FAILURE));
    }
}
