package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

/**
 * Provides statistics about a repository, used to estimate the relative complexity of parts of a query.
 */
public interface RepoStatistics {

    /**
     * Returns the number of different subjects that are represented on that part of the graph
     */
    double forShape(Shape baseShape);

    /**
     * Returns the complexity (counted as the number of distinct property (objects) values ) on traversing this particular propertyShape
     */
    double forShapeProp(Shape owner, PropertyShape property);

}
