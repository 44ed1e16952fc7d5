/*
 * Creates a fresh default converter on every call. When the statistics collector returns
 * statistics, a second WhereArgumentParser with query optimizations is registered on top of it.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.parser.argument.optimization.AddMinus;
import com.zenvatra.graphql.parser.argument.optimization.AddSelectDistinct;
import com.zenvatra.graphql.parser.argument.optimization.AddSelectDistinctPreprocess;
import com.zenvatra.graphql.parser.argument.optimization.RepoStatistics;
import com.zenvatra.graphql.parser.argument.optimization.StatisticsCollector;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.InputValueConverter;

import java.util.Collections;

public class DefaultArgumentConverterFactory implements ArgumentConverterFactory {
    private InputValueConverter inputValueConverter;
    private StatisticsCollector statisticsCollector;

    public DefaultArgumentConverterFactory(InputValueConverter inputValueConverter, StatisticsCollector statisticsCollector) {
        this.inputValueConverter = inputValueConverter;
        this.statisticsCollector = statisticsCollector;
    }

    @Override
    public ArgumentConverter getConverter() {
        ArgumentConverter argumentConverter = new DefaultArgumentConverter(inputValueConverter);
        // Statistics are collected again on each getConverter call; null leaves only the default
        // where parser in place.
        RepoStatistics repoStatistics = statisticsCollector.collect();
        if (repoStatistics != null) {
            // The optimizations are added in order: distinct preprocessing, then distinct
            // selection (both only for UPDATE), then a minus optimization that uses the
            // statistics.
            WhereArgumentParser whereArgumentParser = new WhereArgumentParser(inputValueConverter);
            whereArgumentParser.addOptimization(new AddSelectDistinctPreprocess(Collections.singletonList(OperationType.UPDATE)));
            whereArgumentParser.addOptimization(new AddSelectDistinct(repoStatistics, Collections.singletonList(OperationType.UPDATE)));
            whereArgumentParser.addOptimization(new AddMinus(repoStatistics));
            whereArgumentParser.register(argumentConverter);
        }
        return argumentConverter;
    }
}
