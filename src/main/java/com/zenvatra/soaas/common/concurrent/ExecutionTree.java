package com.zenvatra.soaas.common.concurrent;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes parallel operations in async manner and runs the subsequent operations after their direct parents have been finished.
 * Accumulates the data from all completed futures and reduces/merges it to get the final result.
 * Ensures that all futures have been completed before building the result, accumulates failed executions to be included in result.
 * Order of operations is kept - the order for each child must be greater than order of its direct parent.
 * Data is reduced by order; the sequence of error accumulation is not defined.
 */
public class ExecutionTree {
    /**
     * Only static members are used, so the constructor below is private.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ExecutionTree() {
    }

    /**
     * Creates new executor instance.
     *
     * @param dataReducer      {@link BinaryOperator} instance used to reduce sequentially each future result to one object.
     * @param workerFunction   {@link BiFunction} instance which executes the requests in async manner. The first parameter is the child item of the current step and the second one is the direct parent response object.
     * @param resultBuilder    {@link BiFunction} instance which performs additional operations with the final reduced data and the accumulated errors(if any) of the current execution step.
     * @param <N>              The node implementation type
     * @param <D>              Expected output data type of each request or some kind of data wrapper object.
     * @param <E>              The response implementation
     * @param <R>              The result expected from resultBuilder evaluation
     * @return newly created {@link Executor} implementation.
     */
    public static <N extends Node<N>, D, E extends ExecutionResponse<? extends D>, R> Executor<N, D, E, R> newExecutor(
            BiFunction<N, E, CompletableFuture<E>> workerFunction, BinaryOperator<D> dataReducer,
            BiFunction<D, Collection<Throwable>, R> resultBuilder) {
        return new Executor<>(resultBuilder, dataReducer, workerFunction);
    }

    /**
     * Executor implementation class. Input collection hierarchy is ran asynchronously and results are combined according to the implementation of this class.
     *
     * @param <N> the input collection type.
     * @param <D> the output response element type.
     * @param <E> the output response type.
     * @param <R> the type of object which can be build from the output data
     */
    public static class Executor<N extends Node<N>, D, E extends ExecutionResponse<? extends D>, R> {
        private final BiFunction<D, Collection<Throwable>, R> resultBuilder;
        private final BinaryOperator<D> dataReducer;
        private final BiFunction<N, E, CompletableFuture<E>> workerFunction;

        private Executor(BiFunction<D, Collection<Throwable>, R> resultBuilder, BinaryOperator<D> dataReducer,
                         BiFunction<N, E, CompletableFuture<E>> workerFunction) {
            this.resultBuilder = resultBuilder;
            this.dataReducer = dataReducer;
            this.workerFunction = workerFunction;
        }

        /**
         * Public invoker of execution tree. The resulting {@link CompletableFuture} object will be reduced
         * based on {@link DataAccumulator} implementation and then build a result object by the {@link BiFunction}.
         *
         * @param nodes the collection that should be processed asynchronously and converted into the result type
         * @return the completed future containing all the data reduced from the async operations.
         */
        public CompletableFuture<R> invoke(Collection<N> nodes) {
            // The latch counts one registered future per started node, so nodes must hold every
            // node of the tree, roots and descendants alike. Only roots are started here; the rest
            // are started when their parent completes.
            int expectedRequests = nodes.size();
            DataAccumulator<D, E, R> accumulator = new DataAccumulator<>(resultBuilder, dataReducer, expectedRequests);
            // Orders follow a pre-order walk over all roots, so each node's order is unique.
            nodes.stream().filter(Node::isRootNode).forEach(triggerInitialStepExecution(accumulator));
            // Built on the common pool because buildResult blocks until the latch and all
            // registered futures are done.
            return CompletableFuture.supplyAsync(accumulator::buildResult);
        }

        private Consumer<N> triggerInitialStepExecution(DataAccumulator<D, E, R> accumulator) {
            AtomicInteger orderVar = new AtomicInteger();
            return subStep -> createInvocationTree(subStep, null, subStep.getNodes(), accumulator, true,
                    orderVar.getAndAdd(1 + calculateTreeCount(subStep.getNodes())));
        }

        /**
         * Children are started only when the parent's response carries no error. Each child gets
         * the next order after the parent and its preceding siblings' subtrees: for a parent at
         * order 0 with children A (one child) and B, A gets 1, its child 2, and B gets 3.
         */
        private Consumer<E> runSubSteps(Collection<N> nextSteps, DataAccumulator accumulator, int order) {
            return lastResponse -> {
                if (lastResponse != null && lastResponse.getError() == null) {
                    nextSteps.forEach(triggerSubStepExecution(accumulator, lastResponse, order));
                }
            };
        }

        private Consumer<N> triggerSubStepExecution(DataAccumulator<D, E, R> accumulator, E lastResponse, int order) {
            AtomicInteger orderVar = new AtomicInteger(order);
            return subStep -> createInvocationTree(
                    subStep,
                    lastResponse,
                    subStep.getNodes(),
                    accumulator,
                    false,
                    orderVar.getAndAdd(1 + calculateTreeCount(subStep.getNodes())) + 1);
        }

        /**
         * Starts one node and registers exactly one future for it. Children get the parent's
         * response and are started only from the parent's normal completion.
         */
        private void createInvocationTree(N step, E previousResult, Collection<N> nextSteps, DataAccumulator<D, E, R> accumulator,
                                          boolean initialRequest, int order) {
            BiConsumer<E, Throwable> dataConsumerFunction =
                    createAccumulationFunction(nextSteps, accumulator, initialRequest, order);
            CompletableFuture<E> completableFuture = workerFunction.apply(step, previousResult);
            CompletableFuture subFuture;
            // A node without children needs no follow-up stage.
            if (nextSteps.isEmpty()) {
                subFuture = completableFuture.whenComplete(dataConsumerFunction);
            } else {
                // If the worker future fails or its response carries an error, whenComplete still
                // records the error but no child is started. The accumulator counts the subtree
                // down instead.
                subFuture = completableFuture
                        .whenComplete(dataConsumerFunction)
                        .thenAccept(runSubSteps(nextSteps, accumulator, order));
            }
            accumulator.addFuture(subFuture);
        }

        private BiConsumer<E, Throwable> createAccumulationFunction(
                Collection<N> nextSteps, DataAccumulator<D, E, R> accumulator, boolean initialRequest, int order) {
            LOGGER.debug("Creating accumulation function for order {} initial: {}", order, initialRequest);
            // This is the number of all nodes below this node. This many latch counts are released
            // when this node reports an error.
            int nextTreeCount = calculateTreeCount(nextSteps);
            BiConsumer<E, Throwable> dataConsumerFunction;
            if (initialRequest) {
                dataConsumerFunction = (response, throwable) ->
                        accumulator.initData(response, throwable, nextTreeCount, order);
            } else {
                dataConsumerFunction = (response, throwable) ->
                        accumulator.accumulate(response, throwable, nextTreeCount, order);
            }
            return dataConsumerFunction;
        }

        private int calculateTreeCount(Collection<N> nextSteps) {
            return nextSteps.stream().mapToInt(value -> {
                if (value.getNodes().isEmpty()) {
                    return 1;
                } else {
                    return 1 + calculateTreeCount(value.getNodes());
                }
            }).sum();
        }
    }

    /**
     * Accumulates and reduces the data from the parallel executions in a thread-safe maner and creates an instance of type R
     *
     * @param <D> expected datatype of the data
     * @param <I> the execution response type providing the data and the error
     * @param <R> the type of build result object
     */
    private static class DataAccumulator<D, I extends ExecutionResponse<? extends D>, R> {
        /**
         * OrderedData compares and equals by order alone. The set therefore stays sorted by order,
         * and an entry whose order is already present is not added.
         */
        private final Set<OrderedData<D>> orderedData = Collections.synchronizedSet(new TreeSet<>());
        /**
         * Created lazily, so resultFunction gets null when no error was recorded.
         */
        private List<Throwable> errors;
        private final List<CompletableFuture> futures = new CopyOnWriteArrayList<>();
        private final BiFunction<D, Collection<Throwable>, R> resultFunction;
        private final BinaryOperator<D> dataCombiner;
        /**
         * Reaches zero once every node has either registered its future or been skipped after an
         * error above it.
         */
        private final CountDownLatch expectedFutures;

        DataAccumulator(BiFunction<D, Collection<Throwable>, R> resultFunction, BinaryOperator<D> dataCombiner,
                        int expectedRequests) {
            this.resultFunction = resultFunction;
            this.dataCombiner = dataCombiner;
            expectedFutures = new CountDownLatch(expectedRequests);
        }

        void addFuture(CompletableFuture future) {
            futures.add(future);
            expectedFutures.countDown();
        }

        /**
         * Data is kept even when the response also carries an error. A null response means the
         * future failed with throwable.
         */
        void initData(I executionResponse, Throwable throwable, int skippedCount, int order) {
            if (executionResponse != null) {
                accumulateData(executionResponse.getData(), order);
                if (executionResponse.getError() != null) {
                    accumulateError(executionResponse.getError());
                    // if there's an error during the initial future we have not remained any additional futures to wait
                    forgetNFutures(skippedCount);
                }
            } else {
                accumulateError(throwable);
                forgetNFutures(skippedCount);
            }
        }

        private void forgetNFutures(int skippedCount) {
            for (int i = 0; i < skippedCount; i++) {
                expectedFutures.countDown();
            }
        }

        void accumulate(I response, Throwable throwable, int skippedCount, int order) {
            if (response != null) {
                accumulateData(response.getData(), order);
                if (response.getError() != null) {
                    accumulateError(response.getError());
                    forgetNFutures(skippedCount);
                }
            } else {
                accumulateError(throwable);
                forgetNFutures(skippedCount);
            }
        }

        /**
         * Null data is dropped, so it never reaches the reducer.
         */
        private void accumulateData(D newData, int order) {
            if (newData == null) {
                return;
            }
            orderedData.add(new OrderedData<>(order, newData));
        }

        synchronized void accumulateError(Throwable error) {
            if (error == null) {
                return;
            }
            if (errors == null) {
                errors = new LinkedList<>();
            }
            LOGGER.trace("Accumulated execution error", error);
            // A worker failure reaches the completion callback wrapped; its cause is recorded.
            errors.add(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
        }

        /**
         * Data is combined in ascending order. With no data at all, resultFunction gets null data.
         */
        R buildResult() {
            waitForAll();
            Optional<D> endData = orderedData.stream()
                    .map(OrderedData::getData)
                    .reduce(dataCombiner);
            return endData.map(data -> resultFunction.apply(data, errors))
                    .orElseGet(() -> resultFunction.apply(null, errors));
        }

        private void waitForAll() {
            try {
                // Waiting on the latch first matters because futures are registered as parents
                // complete. An allOf taken earlier would miss children not yet started.
                expectedFutures.await();
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } catch (CompletionException ce) {
                // Worker failures are already recorded by the completion callbacks.
                LOGGER.trace("Execution completed with errors", ce);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
                accumulateError(ie);
            }
        }
    }

    /**
     * Wrapper containing the 'order'/'position' of the SubSteps at a given level and the data from the associated execution response
     */
    private static class OrderedData<D> implements Comparable<OrderedData<D>> {
        private final int order;
        private final D data;

        OrderedData(int order, D data) {
            this.order = order;
            this.data = data;
        }

        public int getOrder() {
            return order;
        }

        public D getData() {
            return data;
        }

        @Override
        public int compareTo(OrderedData<D> other) {
            // Consistent with equals, which also looks only at order.
            return Integer.compare(order, other.getOrder());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof OrderedData)) return false;
            OrderedData<?> that = (OrderedData<?>) obj;
            return order == that.order;
        }

        @Override
        public int hashCode() {
            return Objects.hash(order);
        }
    }
}
