package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.SelectDistinct;

import java.util.Collections;
import java.util.List;

/**
 * Optimize calls to the exists operator in filters by means of selectDistinct sub queries.
 */
public abstract class SubQueryCreationOptimization extends AbstractFilterOptimization {

    /**
     * The sub query wins only if exists costs more than 1.2 times the select distinct. For exists
     * 300 and distinct 200: 240 < 300, so the index is 1.25.
     */
    public static final double SELECT_DISTINCT_PENALTY = 1.2;
    /**
     * Statistics used to estimate the relative complexity of the query.
     */
    protected RepoStatistics repoStatistics;

    /**
     * Excluded operations are passed on to the base class. The single-argument constructor
     * excludes none.
     */
    public SubQueryCreationOptimization(RepoStatistics repoStatistics, List<OperationType> excludedOperations) {
        this.repoStatistics = repoStatistics;
        setExcludedOperations(excludedOperations);
    }

    public SubQueryCreationOptimization(RepoStatistics repoStatistics) {
        this.repoStatistics = repoStatistics;
        setExcludedOperations(Collections.emptyList());
    }


    /**
     * Returns how many times the exists filter is more complex than a select distinct sub query
     * (with the select distinct penalty applied), or -1 if the sub query is not worth it.
     */
    protected double subQueryIndex(Exists exists, OptimizationContext context) {
        //if the exists has one child and it is a node
        if (exists.getTerms().size() == 1 && exists.getTerms().get(0) instanceof Node) {
            //if the child node is an exist node, then return -1, because we should not
            //transform this exists through a sub query
            ExpressionTerm term = exists.getTerms().get(0);
            // A node whose value is an empty collection is a bare existence check and is never
            // turned into a sub query.
            if (isExistsNode((Node) term)) {
                return -1;
            }
            Shape shape = ((Node) term).getShape();
            PropertyShape propShape = ((Node) term).getPropertyShape();
            String propRange = propShape.getRange();
            double filterExistsComplexity;
            double selectDistinctComplexity;
            // When the range is a named shape other than Literal, subject counts of the owner and
            // range shapes are compared. Otherwise the enclosing node's property count is compared
            // with this property's.
            if (isPropertyRangeAShape(shape, propRange)) {
                filterExistsComplexity = repoStatistics.forShape(shape);
                selectDistinctComplexity = repoStatistics.forShape(shape.getContainedIn().get(propRange));
            } else {
                filterExistsComplexity = calculateFilterExistsComplexity(context);
                selectDistinctComplexity = repoStatistics.forShapeProp(shape, propShape);
            }

            selectDistinctComplexity = selectDistinctComplexity * SELECT_DISTINCT_PENALTY;
            // A tie or a cheaper exists returns -1, so any index that is returned is above 1.
            if (selectDistinctComplexity < filterExistsComplexity) {
                return filterExistsComplexity / selectDistinctComplexity;
            }
        }
        return -1;
    }

    protected boolean isPropertyRangeAShape(Shape shape, String propRange) {
        return shape.getContainedIn().containsKey(propRange) && !propRange.equals("Literal");
    }

    /**
     * The result is 1 at the root or directly under a SelectDistinct. Only the nearest enclosing
     * Node's statistic is applied, once.
     */
    protected double calculateFilterExistsComplexity(OptimizationContext context) {
        //uses the statistics of the nearest enclosing node, stopping at a select distinct
        double currentComplexity = 1;
        for (OptimizationContext currentContext = context; currentContext != null; currentContext = currentContext.getParentContext()) {
            ExpressionValue currentNode = currentContext.getCurrentNode();
            if (currentNode instanceof SelectDistinct) {
                break;
            }
            if (currentNode instanceof Node) {
                currentComplexity *= repoStatistics.forShapeProp(((Node) currentNode).getShape(), ((Node) currentNode).getPropertyShape());
                break;
            }
        }
        return currentComplexity;
    }


    protected boolean isExistsNode(Node term) {
        if (term.getValue() instanceof ExpressionCollection && term.getValue().getTerms().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * return true if we are in a branch
     * do this by checking if any of our parents is an AND or a collection with more than one term
     */
    protected boolean areWeInABranch(OptimizationContext context) {
        // The search starts at the parent, so the current node's own term count is ignored. An Or
        // with several terms does not count as a branch.
        for (OptimizationContext parentCtx = context.getParentContext(); parentCtx != null; parentCtx = parentCtx.getParentContext()) {
            ExpressionValue parentNode = parentCtx.getCurrentNode();
            if (parentNode instanceof And || parentNode instanceof ExpressionCollection) {
                if (((Expression) parentNode).getTerms().size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
