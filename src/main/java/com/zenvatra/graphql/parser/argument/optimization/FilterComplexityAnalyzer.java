/*
 * Estimates how costly a where filter is to evaluate by walking its expression tree as a visitor
 * that returns a double. forSelectable starts at the selectable's object shape, using the
 * repository's subject count for that shape. Each Node visit looks up its property, asks the
 * statistics for a node estimate, and passes a child context whose shape is that property's range.
 * Leaf comparisons cost one unit per node in the current context, IN and NOT_IN multiply that by
 * the number of listed values, and composite expressions add up their terms. The visitor keeps no
 * state besides the statistics.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.All;
import com.zenvatra.models.query.AllExists;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.CaseInsensitiveRegex;
import com.zenvatra.models.query.CaseInsensitiveRegexMismatch;
import com.zenvatra.models.query.Equals;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitor;
import com.zenvatra.models.query.ExpressionVisitorContext;
import com.zenvatra.models.query.GreaterThan;
import com.zenvatra.models.query.GreaterThanEquals;
import com.zenvatra.models.query.In;
import com.zenvatra.models.query.LessThan;
import com.zenvatra.models.query.LessThanEquals;
import com.zenvatra.models.query.Minus;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.NotEquals;
import com.zenvatra.models.query.NotIn;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.Regex;
import com.zenvatra.models.query.RegexMismatch;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.models.query.StringContains;
import com.zenvatra.models.query.StringEndsWith;
import com.zenvatra.models.query.StringStartWith;
import com.zenvatra.models.query.UniqueLang;
import com.zenvatra.models.query.Value;

import java.util.List;

public class FilterComplexityAnalyzer implements ExpressionVisitor<Double, FilterComplexityAnalyzer.Context> {
    /**
     * Unit cost of one comparison on one node; every estimate is a multiple of this times the
     * context's node count.
     */
    private static final Double SIMPLE_FILTER_COMPLEXITY = 1d;

    private RepoStatistics statistics;

    public FilterComplexityAnalyzer(RepoStatistics statistics) {
        this.statistics = statistics;
    }

    /**
     * Immutable per-level state holding the shape the current expression applies to and the
     * estimated number of nodes it is evaluated over. parentShape may be null, which makes any
     * Node visit at that level cost 0.
     */
    static class Context implements ExpressionVisitorContext {
        final Shape parentShape;
        final double numOfNodes;

        public Context(Shape parentShape) {
            this.parentShape = parentShape;
            this.numOfNodes = 0;
        }

        public Context(Shape parentShape, double numOfNodes) {
            this.parentShape = parentShape;
            this.numOfNodes = numOfNodes;
        }

        /**
         * Only called from visit(Node) after parentShape was checked for null. The range is looked
         * up in the current shape's getContainedIn map, and an unknown range gives a null shape,
         * so anything nested below it costs 0.
         */
        public Context childContext(PropertyShape property, double numOfNodes) {
            return new Context(
                    this.parentShape.getContainedIn().getOrDefault(property.getRange(), null),
                    numOfNodes
            );
        }
    }

    /**
     * Throws IllegalArgumentException when the selectable has no where argument. For example,
     * where {name: {EQ: "x"}} visits the name Node; if the statistics estimate 400 nodes for that
     * property, the EQ costs 1 * 400 = 400.
     */
    public static double forSelectable(
            Selectable selectable,
            RepoStatistics statistics,
            SomlSchema soml
    ) {
        ExpressionValue expression = (ExpressionValue) selectable.getArguments().getWhere()
                .orElseThrow(() -> new IllegalArgumentException("The Selectable does not have where expression"));

        // The root context is the selectable's type with its number of subjects.
        Shape shape = soml.getObjects().get(selectable.getType());
        // If the type has no shape in the schema, the root count is 0, so leaf comparisons at root
        // level cost nothing.
        return (Double) expression.accept(
                new FilterComplexityAnalyzer(statistics),
                new Context(shape, shape == null ? 0 : statistics.forShape(shape))
        );
    }

    @Override
    public Double visit(All target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(AllExists target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(And target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(CaseInsensitiveRegex target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(CaseInsensitiveRegexMismatch target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(Equals target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(Exists target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(GreaterThan target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(GreaterThanEquals target, Context context) {
        return defaultComplexity(context);
    }

    /**
     * Example: IN with 3 values over 200 nodes gives 3 * 1 * 200 = 600.
     */
    @Override
    public Double visit(In target, Context context) {
        return (double) target.getValue().size() * SIMPLE_FILTER_COMPLEXITY * context.numOfNodes;
    }

    @Override
    public Double visit(LessThan target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(LessThanEquals target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(Minus target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(Node target, Context context) {
        Shape shape = context.parentShape;
        if (shape == null) {
            // No shape is known for this level of the expression, so there is nothing to estimate
            return 0d;
        }

        // A property name may use '_' in place of the prefix separator ':', or hold a plain '_'
        PropertyShape prop = shape.getProperty(target.getName())
                .or(() -> shape.getProperty(target.getName().replaceFirst("_", ":")))
                .orElseThrow(IllegalStateException::new);
        // The property estimate replaces the context count rather than multiplying it, so nesting
        // depth does not compound the cost.
        double estimatedNumOfNodes = this.statistics.forShapeProp(shape, prop);
        return target.getValue()
                .accept(this, context.childContext(prop, estimatedNumOfNodes));
    }

    @Override
    public Double visit(Not target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(NotEquals target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(NotIn target, Context context) {
        return (double) target.getValue().size() * SIMPLE_FILTER_COMPLEXITY * context.numOfNodes;
    }

    @Override
    public Double visit(Or target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(Regex target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(RegexMismatch target, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(SelectDistinct target, Context context) {
        // A SelectDistinct is not costed, and reaching one fails the estimate with a
        // RuntimeException.
        throw new RuntimeException("We should not be here");
    }

    @Override
    public Double visit(Value target, Context context) {
        // Value terms are not costed either, and visiting one throws a RuntimeException.
        throw new RuntimeException("Tell Dana that Value is not unused in the filter parsing and provide" +
                "the example filter.Thanks.");
    }

    @Override
    public Double visit(ExpressionCollection target, Context context) {
        return combine(target.getTerms(), context);
    }

    @Override
    public Double visit(StringStartWith stringStartWith, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(StringEndsWith stringEndsWith, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(StringContains stringContains, Context context) {
        return defaultComplexity(context);
    }

    @Override
    public Double visit(UniqueLang target, Context context) {
        // Language-uniqueness checks count as twice a plain comparison over the same nodes.
        return defaultComplexity(context) * 2;
    }

    private double defaultComplexity(Context context) {
        return SIMPLE_FILTER_COMPLEXITY * context.numOfNodes;
    }

    /**
     * All terms are costed in the same context, so Not and Minus cost as much as their contents,
     * with no discount. Example: an AND of an EQ and a 2-value IN over 50 nodes sums to 50 + 100 =
     * 150.
     */
    private Double combine(List<ExpressionTerm> terms, Context context) {
        // An empty composite still costs one comparison per node, not zero.
        if (terms.isEmpty()) {
            return defaultComplexity(context);
        }
        return terms.stream()
                .map(term -> term.accept(this, context))
                .map(Double.class::cast)
                .mapToDouble(Double::doubleValue)
                .sum();
    }
}
