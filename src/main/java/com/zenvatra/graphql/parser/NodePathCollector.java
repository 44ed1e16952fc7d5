package com.zenvatra.graphql.parser;

import com.zenvatra.models.query.AbstractExpressionVisitor;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitorContext;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Collects, for every chain of nodes in a where expression from the root down to its deepest node,
 * the steps (type in which the property is defined, property name). Every term of an expression
 * is followed on its own, so AND and OR fork the chains. For example {author: {name: {EQ: "x"}}}
 * on Book gives [[(Book, author), (Person, name)]].
 */
public class NodePathCollector extends AbstractExpressionVisitor<List<List<Pair<String, String>>>, NodePathCollector.Context> {

    @Override
    public List<List<Pair<String, String>>> visit(Node target, Context context) {
        context.currentPath.addLast(Pair.of(target.getShape().getId(), target.getName()));
        int collected = context.paths.size();
        target.getValue().accept(this, context);
        // a node with no node below it ends a chain
        if (context.paths.size() == collected) {
            context.paths.add(new ArrayList<>(context.currentPath));
        }
        context.currentPath.removeLast();
        return context.paths;
    }

    @Override
    public List<List<Pair<String, String>>> visit(Value target, Context context) {
        return context.paths;
    }

    @Override
    protected List<List<Pair<String, String>>> visitExpression(Expression target, Context context) {
        for (Object term : target.getTerms()) {
            ((ExpressionValue<?>) term).accept(this, context);
        }
        return context.paths;
    }

    @Override
    protected List<List<Pair<String, String>>> visitExpressionTerm(ExpressionTerm target, Context context) {
        Object value = target.getValue();
        if (value instanceof ExpressionValue) {
            ((ExpressionValue<?>) value).accept(this, context);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof ExpressionValue) {
                    ((ExpressionValue<?>) item).accept(this, context);
                }
            }
        }
        return context.paths;
    }

    /**
     * The chain being walked and the chains found so far. Use a new context for every expression.
     */
    public static class Context implements ExpressionVisitorContext {
        private final Deque<Pair<String, String>> currentPath = new LinkedList<>();
        private final List<List<Pair<String, String>>> paths = new ArrayList<>();
    }
}
