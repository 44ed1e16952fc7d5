/*
 * Turns the map given as a GraphQL "where" argument into an Expression tree and passes it through
 * a chain of filter optimizations before returning it. parseArgument starts the walk with the
 * containing type from the parser context. processExpressionSubTree then sends each map entry to
 * onTerm, onExpression or onNode, which call back into it for nested maps while carrying the
 * current schema type (a Shape or PropertyShape) down the tree. Pre-processors may rewrite each
 * sub-map before its entries are read. The optimizer, shared by all calls on one instance, sees
 * only the finished tree.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.parser.argument.optimization.AddMissingExistsOptimizer;
import com.zenvatra.graphql.parser.argument.optimization.ExpandAllExpression;
import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimizer;
import com.zenvatra.graphql.parser.argument.optimization.LangStringFilterOptimization;
import com.zenvatra.graphql.parser.argument.optimization.LiteralValueAndLangOptimization;
import com.zenvatra.graphql.parser.argument.optimization.RemoveDuplicateExpressions;
import com.zenvatra.graphql.parser.argument.optimization.RemoveExistsOnSingleValueProperties;
import com.zenvatra.graphql.parser.argument.optimization.RemoveSingleExpressions;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Or;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class WhereArgumentParser implements ArgumentParser {
    public static final String NAME = "where";
    public static final String EXPRESSION_TYPE_OVERRIDE = "%typeOverride%";

    /**
     * Term names listed here take their value type from a resolver instead of from the property's
     * own scalar type; onTerm falls back to PropertyShape::getScalarType for any other name.
     */
    private static final Map<String, Function<PropertyShape, ScalarType>> TERM_TO_TYPE_MAPPING = new HashMap<>();

    static {
        // Climbs four containers up from the property shape and takes the type registered under
        // "string", so values for the four terms below are converted as strings whatever the
        // property's range.
        Function<PropertyShape, ScalarType> stringTypeResolver =
                (shape) -> (ScalarType) shape.getContainedIn()
                        .getContainedIn()
                        .getContainedIn()
                        .getContainedIn()
                        .getTypes()
                        .get("string");
        TERM_TO_TYPE_MAPPING.put("IRE", stringTypeResolver);
        TERM_TO_TYPE_MAPPING.put("NIRE", stringTypeResolver);
        TERM_TO_TYPE_MAPPING.put("RE", stringTypeResolver);
        TERM_TO_TYPE_MAPPING.put("NRE", stringTypeResolver);
    }

    /**
     * Shared by every parseArgument call on this instance; addOptimization appends further steps
     * after the ones listed here.
     */
    private final FilterExpressionOptimizer expressionOptimizer = new FilterExpressionOptimizer()
            .addOptimization(new ExpandAllExpression())
            .addOptimization(new AddMissingExistsOptimizer())
            .addOptimization(new RemoveSingleExpressions())
            .addOptimization(new RemoveDuplicateExpressions())
            .addOptimization(new RemoveExistsOnSingleValueProperties())
            .addOptimization(new LangStringFilterOptimization());

    private final List<ExpressionPreProcessor> expressionPreProcessors = Arrays.asList(
            new TypeFilterPreProcessor(),
            new LiteralFilterPreProcessor());

    private final InputValueConverter valueConverter;

    public WhereArgumentParser(InputValueConverter valueConverter) {
        this.valueConverter = valueConverter;
        // Field initializers run before the constructor body, so this step is registered after the
        // six optimizations above.
        addOptimization(new LiteralValueAndLangOptimization(valueConverter));
    }

    public void addOptimization(FilterExpressionOptimization optimization) {
        expressionOptimizer.addOptimization(optimization);
    }

    @Override
    public Object parseArgument(Object value, ArgumentParserContext parserContext) {
        // Anything other than a map, including null, yields null, so the argument is dropped
        // rather than rejected.
        if (value instanceof Map) {
            Map<String, Object> whereMap = (Map<String, Object>) value;

            if (whereMap.isEmpty()) {
                throw new IllegalArgumentException(String.format("Argument '%s' should have at least one condition", NAME));
            }

            // A map with exactly one key that is an expression name, e.g. {"OR": [...]}, becomes
            // that expression itself as the root; any other map, e.g. two property keys, has its
            // entries gathered under a new ExpressionCollection.
            if (whereMap.keySet().stream().allMatch(ExpressionsFactory::isExpression) && whereMap.size() == 1) {
                Map.Entry<String, Object> entry = whereMap.entrySet().iterator().next();
                return expressionOptimizer.optimize(onExpression(entry.getKey(), entry.getValue(), parserContext.getContainingType(), null), parserContext.getOperationType());
            }
            return expressionOptimizer.optimize(processExpressionSubTree(whereMap, new ExpressionCollection(), parserContext.getContainingType(), null), parserContext.getOperationType());
        }
        //ignore this argument instead of throwing an exception
        return null;
    }

    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser(NAME, this);
    }

    /**
     * Adds one term to parentExpression per entry of subCause and returns parentExpression;
     * subCause is changed in place, since pre-processors run on it and the type override key is
     * removed. Each entry is tried in this order: as a term (only under a PropertyShape), as an
     * expression name, as a nested property map (only under a Shape), or as the "ID" shortcut;
     * anything else throws.
     */
    private Expression processExpressionSubTree(Map<String, Object> subCause, Expression parentExpression, Object parentType, String nodeName) {
        // an empty sub-clause under a node contributes no terms
        if (subCause.isEmpty() && nodeName != null) {
            return parentExpression;
        }
        callPreProcessors(subCause, parentType);
        // Removed before the loop so the override key is not dispatched as an entry; when present,
        // its value replaces parentType for this map's entries.
        Object customType = subCause.remove(EXPRESSION_TYPE_OVERRIDE);
        Object type = ObjectsUtil.getOrDefault(customType, parentType);
        ExpressionTerm<?> term;
        for (Map.Entry<String, Object> entry : subCause.entrySet()) {
            if (ExpressionsFactory.isTerm(entry.getKey()) && (type instanceof PropertyShape)) {
                term = onTerm(entry.getKey(), entry.getValue(), (PropertyShape) type);
            } else if (ExpressionsFactory.isExpression(entry.getKey())) {
                term = onExpression(entry.getKey(), entry.getValue(), type, nodeName);
            } else if (entry.getValue() instanceof Map && type instanceof Shape) {
                term = onNode(entry.getKey(), (Map<String, Object>) entry.getValue(), (Shape) type);
            } else if (entry.getKey().equals("ID") && type instanceof Shape) {
                // The "ID" key is shorthand for the "id" property with an IN term, so {"ID": x} is
                // handled as {"id": {"IN": x}}.
                Map<String, Object> value = Collections.singletonMap("IN", entry.getValue());
                term = onNode("id", value, (Shape) type);
            } else {
                throw new IllegalArgumentException(String.format("Expression '%s: %s' is not supported", entry.getKey(), entry.getValue()));
            }
            parentExpression.addTerm(term);
        }
        return parentExpression;
    }

    /**
     * A parent type that is neither a Shape nor a PropertyShape, such as null, leaves the map
     * untouched.
     */
    private void callPreProcessors(Map<String, Object> subCause, Object parentType) {
        for (ExpressionPreProcessor preProcessor : expressionPreProcessors) {
            if (parentType instanceof Shape) {
                preProcessor.preProcess(subCause, (Shape) parentType);
            } else if (parentType instanceof PropertyShape) {
                preProcessor.preProcess(subCause, (PropertyShape) parentType);
            }
        }
    }

    private ExpressionTerm<?> onTerm(String termName, Object value, PropertyShape parentType) {
        // Only an empty collection is rejected here; an empty map or any other value is passed on
        // to the converter.
        if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            throw new IllegalArgumentException("Term '" + termName + "' with empty value is not allowed");
        }

        // For "RE" the resolver above gives the schema's string type; for any name not in the
        // mapping, the property's own scalar type is used.
        ScalarType scalarType = TERM_TO_TYPE_MAPPING.getOrDefault(termName, PropertyShape::getScalarType).apply(parentType);
        return ExpressionsFactory.term(termName, convertValue(value, scalarType));
    }

    private Object convertValue(Object value, ScalarType scalarType) {
        return valueConverter.convert(value, scalarType);
    }

    /**
     * A Map value adds its entries, and a Collection adds each of its Map elements; under an OR,
     * an element with several entries is added as one AND. A non-Map element throws. Any other
     * value leaves the expression without terms before validate.
     */
    private Expression onExpression(String expressionName, Object value, Object parentType, String nodeName) {
        Expression expression = ExpressionsFactory.expression(expressionName);
        if (value instanceof Map) {
            processExpressionSubTree((Map<String, Object>) value, expression, parentType, nodeName);
        } else if (value instanceof Collection) {
            for (Object expressionEntry : ((Collection<Object>) value)) {
                if (expressionEntry instanceof Map && expression instanceof Or && ((Map<?, ?>) expressionEntry).size() > 1) {
                    // The entries of one element of an OR list hold together, so they are joined
                    // in an AND.
                    expression.addTerm(processExpressionSubTree((Map<String, Object>) expressionEntry, ExpressionsFactory.and(), parentType, nodeName));
                } else if (expressionEntry instanceof Map) {
                    // Single-entry elements, and every element when the expression is not an OR,
                    // add their terms straight to the expression itself.
                    processExpressionSubTree((Map<String, Object>) expressionEntry, expression, parentType, nodeName);
                } else {
                    throwNotAllowedExpression(expressionName, expressionEntry);
                }
            }
        }
        // Called only after every term is added, so it checks the completed expression.
        expression.validate();
        return expression;
    }

    private void throwNotAllowedExpression(String expressionName, Object value) {
        throw new IllegalArgumentException(String.format("Expression '%s' as not allowed value '%s'", expressionName, value));
    }

    /**
     * Resolves nodeName to a property of parentType through the schema's prefixes and builds a
     * node whose nested map is parsed against a type chosen by the property's kind. Non-scalar
     * properties use the schema object named by the range and a sub-node. Literal scalars use the
     * schema's "Literal" object as the node's shape. Other scalars get a plain node, and the
     * PropertyShape itself becomes the type, so nested entries become terms through onTerm.
     */
    private ExpressionTerm<?> onNode(String nodeName, Map<String, Object> value, Shape parentType) {
        Node node;
        SomlSchema schema = parentType.getContainedIn().getContainedIn();
        Prefixes prefixes = schema.getPrefixes();
        PropertyShape propertyShape = parentType.getPropertyOrFail(prefixes.nameToShortIri(nodeName));
        Object subType = propertyShape;
        if (!propertyShape.isScalarType()) {
            String range = propertyShape.getRange();
            subType = schema.getObjects().get(range);
            node = ExpressionsFactory.subNode(nodeName, parentType, propertyShape);
        } else if (propertyShape.isLiteral()) {
            subType = schema.getObjects().get("Literal");
            node = ExpressionsFactory.subNode(nodeName, (Shape) subType, propertyShape);
        } else {
            node = ExpressionsFactory.node(nodeName, parentType, propertyShape);
        }
        // The nested map is parsed into node.getValue(), so its terms end up inside the node
        // returned to the caller.
        processExpressionSubTree(value, node.getValue(), subType, nodeName);
        return node;
    }
}
