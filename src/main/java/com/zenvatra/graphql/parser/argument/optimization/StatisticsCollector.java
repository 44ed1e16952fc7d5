package com.zenvatra.graphql.parser.argument.optimization;

/**
 * Acquires the repository statistics.
 */
public interface StatisticsCollector {

    /**
     * Returns the statistics used to weigh filter exists against sub queries.
     */
    RepoStatistics collect();
}
