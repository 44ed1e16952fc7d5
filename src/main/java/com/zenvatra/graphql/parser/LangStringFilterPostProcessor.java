/*
 * Turns the language and language-value filters on each selection into where-selections and a
 * single where expression. The tree is walked from the operation down. For each node, a lang and a
 * value where-selection on Literal are added as needed. The two filters are then combined,
 * optimized and stored as the node's where, unless it already has one.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimizer;
import com.zenvatra.graphql.parser.argument.optimization.LiteralValueAndLangOptimization;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Node;

@Order(800)
public class LangStringFilterPostProcessor implements OperationPostProcessor {
    private final SelectionBuilder selectionBuilder;
    private final InputValueConverter valueConverter;

    protected LangStringFilterPostProcessor(SomlSchema somlSchema, InputValueConverter valueConverter) {
        this.selectionBuilder = new SelectionBuilder(somlSchema);
        this.valueConverter = valueConverter;
    }

    @Override
    public void postProcess(Operation operation) {
        createWhereSelection(operation);
    }

    private void createWhereSelection(Selectable selectable) {
        Arguments arguments = selectable.getArguments();

        // Only the presence of each filter matters here; each where-selection is named after the
        // Literal property it reads.
        arguments.getLangFilter().ifPresent(exp -> addLiteralSelection(selectable, "lang"));

        arguments.getLangValueFilter().ifPresent(exp -> addLiteralSelection(selectable, "value"));

        combineLangFilters(arguments, selectable);

        selectable.getSelections().forEach(this::createWhereSelection);
    }

    private void addLiteralSelection(Selectable selectable, String property) {
        // Skipped when a where-selection of that name already exists, so a node never gets two
        // lang or two value where-selections.
        if (selectable.getWhereSelections().stream().noneMatch(Selectable.byName(property))) {
            selectionBuilder.addWhereSelection(property, "Literal", selectable).get();
        }
    }

    private void combineLangFilters(Arguments arguments, Selectable selectable) {
        // A where set earlier, such as the one setWhere gives each selection injected by
        // LangStringFetchPostProcessor, is kept, and the filters are not merged into it.
        if (arguments.getWhere().isPresent()) {
            return;
        }
        LangFilter langFilter = arguments.getLangFilter().orElse(null);
        ExpressionValue<Object> langValueFilter = arguments.getLangValueFilter().orElse(null);
        if (langFilter == null && langValueFilter == null) {
            return;
        }
        ExpressionValue<?> resultFilter;
        if (langFilter != null) {
            if (langValueFilter != null) {
                // With both filters present, a node expression for this selection holds the lang
                // expression followed by the value filter.
                SomlSchema somlSchema = selectable.getDefinedInType().getContainedIn().getContainedIn();
                Shape shape = somlSchema.getObjects().get(selectable.getType());
                PropertyShape propertyShape = selectable.getProperty().orElseThrow(IllegalStateException::new);
                resultFilter = ExpressionsFactory.node(selectable.getName(), shape, propertyShape)
                        .append((ExpressionTerm) langFilter.getExpression())
                        .append((ExpressionTerm) langValueFilter);
            } else {
                resultFilter = langFilter.getExpression();
                assert resultFilter != null : "The lang filter is missing an expression. Used wrong lang filter parser";
            }
        } else {
            resultFilter = langValueFilter;
        }

        resultFilter = applyValueAndLangOptimization(resultFilter);
        arguments.setWhere(resultFilter);
    }

    /**
     * A new optimizer applying LiteralValueAndLangOptimization is built per call; when the result
     * is a node other than lang or value, such as the node named after the selection, its inner
     * value is returned instead.
     */
    private ExpressionValue<?> applyValueAndLangOptimization(ExpressionValue<?> expressionValue) {
        FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer();
        optimizer.addOptimization(new LiteralValueAndLangOptimization(valueConverter));

        ExpressionValue<?> result = optimizer.optimize(expressionValue);
        if (result instanceof Node && !((Node) result).getName().equals("lang") && !((Node) result).getName().equals("value")) {
            return (ExpressionValue<?>) result.getValue();
        }
        return result;
    }
}
