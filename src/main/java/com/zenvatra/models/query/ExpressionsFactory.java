/*
 * Maps filter operator names to constructors and builds expression trees from them. Names in
 * EXPRESSIONS yield new, empty composite expressions. Names in TERMS yield comparison terms over a
 * value that createValue has prepared first. isNode treats any other name as a node, and node and
 * subNode build such a node around a fresh AND expression. An unregistered name passed to term or
 * expression reaches a fallback that throws IllegalArgumentException.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ExpressionsFactory {
    private static final Map<String, Function<Object, ExpressionTerm>> TERMS;
    private static final Map<String, Supplier<Expression>> EXPRESSIONS;

    static {
        EXPRESSIONS = new LinkedHashMap<>();
        EXPRESSIONS.put("ALL", All::new);
        EXPRESSIONS.put("ALL_EXISTS", AllExists::new);
        EXPRESSIONS.put("AND", And::new);
        EXPRESSIONS.put("NOT", Not::new);
        EXPRESSIONS.put("OR", Or::new);
        EXPRESSIONS.put("EXISTS", Exists::new);
        EXPRESSIONS.put("UNIQ_LANG", UniqueLang::new);

        TERMS = new LinkedHashMap<>();
        TERMS.put("IRE", CaseInsensitiveRegex::new);
        TERMS.put("NIRE", CaseInsensitiveRegexMismatch::new);
        TERMS.put("EQ", Equals::new);
        TERMS.put("GT", GreaterThan::new);
        TERMS.put("GTE", GreaterThanEquals::new);
        // IN and NIN take a list of operands: term("IN", [1, 2]) wraps the list in a Value, and
        // toList unpacks that into [Value(1), Value(2)] for the In term.
        TERMS.put("IN", value -> new In(toList(value)));
        TERMS.put("LT", LessThan::new);
        TERMS.put("LTE", LessThanEquals::new);
        TERMS.put("NEQ", NotEquals::new);
        TERMS.put("NIN", value -> new NotIn(toList(value)));
        TERMS.put("RE", Regex::new);
        TERMS.put("NRE", RegexMismatch::new);
        TERMS.put("STRSTARTS", StringStartWith::new);
        TERMS.put("STRENDS", StringEndsWith::new);
        TERMS.put("CONTAINS", StringContains::new);
    }

    /**
     * A Value that wraps a collection becomes a list with each element wrapped in its own Value,
     * for example Value([1, 2]) gives [Value(1), Value(2)]; elements that already are Values are
     * kept, so they are not wrapped twice. A Value that wraps anything else
     * becomes a one-element list holding that Value. A List is returned without copying, other
     * collections are copied, and anything else becomes a one-element list.
     */
    private static List<Object> toList(Object value) {
        if (value instanceof Value) {
            Object wrapped = ((Value<?>) value).getValue();
            if (wrapped instanceof Collection) {
                return ((Collection<?>) wrapped).stream().map(item -> item instanceof Value ? item : new Value<>(item)).collect(Collectors.toList());
            }
        }

        if (value instanceof List) {
            return (List<Object>) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }

        return Collections.singletonList(value);
    }

    private ExpressionsFactory() {

    }

    public static boolean isTerm(String name) {
        return TERMS.containsKey(name);
    }

    public static boolean isExpression(String name) {
        return EXPRESSIONS.containsKey(name);
    }

    /**
     * Any unregistered name counts as a node, so a misspelt operator such as "EQQ" is classed as a
     * node rather than rejected.
     */
    public static boolean isNode(String name) {
        return !isTerm(name) && !isExpression(name);
    }

    /**
     * node and subNode build identical nodes, each with its own new AND expression to hold the
     * node's children.
     */
    public static Node node(String name, Shape shape, PropertyShape propertyShape) {
        return new Node(name, shape, propertyShape, and());
    }

    public static Node subNode(String name, Shape shape, PropertyShape propertyShape) {
        return new Node(name, shape, propertyShape, and());
    }

    public static ExpressionTerm term(String name, Object value) {
        // The throwing fallback is built on every call but only throws when applied, which happens
        // only for a name missing from TERMS.
        return TERMS.getOrDefault(name, throwUndefinedTerm(name)).apply(createValue(value));
    }

    public static <V> ExpressionValue<V> createValue(V value) {
        // Null maps to the shared Value.NULL_VALUE. An existing Value is deep-copied, so the new
        // term does not share it with the caller; anything else is wrapped in a new Value.
        if (value == null) {
            return Value.NULL_VALUE;
        }
        return (value instanceof Value) ? ((Value<V>) value).deepCopy() : new Value<>(value);
    }

    public static Expression expression(String name) {
        // Each call creates a new instance, so terms added to one expression never appear in
        // another.
        return EXPRESSIONS.getOrDefault(name, throwUndefinedExpression(name)).get();
    }

    public static Expression exists() {
        return expression("EXISTS");
    }

    public static Expression not() {
        return expression("NOT");
    }

    public static Expression and() {
        return expression("AND");
    }

    public static Expression or() {
        return expression("OR");
    }

    public static Expression all() {
        return expression("ALL");
    }

    public static Expression allExists() {
        return expression("ALL_EXISTS");
    }

    private static Supplier<Expression> throwUndefinedExpression(String name) {
        return () -> {
            throw new IllegalArgumentException("Unknown expression " + name);
        };
    }

    /**
     * The message shows the value after createValue has wrapped it.
     */
    private static Function<Object, ExpressionTerm> throwUndefinedTerm(String name) {
        return (value) -> {
            throw new IllegalArgumentException("Unknown expression " + name + " used on value " + value);
        };
    }
}
