/*
 * Lets a subclass handle the expression tree by kind instead of by class: operators over term
 * lists reach one hook, single-value operators and nodes reach another, and any specific visit can
 * still be overridden. Nothing here descends into child terms, so a subclass that needs a full
 * walk must recurse itself, for example by calling accept on each of getTerms() inside
 * visitExpression.
 */
package com.zenvatra.models.query;

/**
 * Sends every expression class to {@link #visitExpression}, every term class and {@link Node} to
 * {@link #visitExpressionTerm}, and {@link Value} to a default. All defaults return null.
 */
public abstract class AbstractExpressionVisitor<R, C extends ExpressionVisitorContext> implements ExpressionVisitor<R, C> {

    @Override
    public R visit(All target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(AllExists target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(And target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(CaseInsensitiveRegex target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(CaseInsensitiveRegexMismatch target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(Equals target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(Exists target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(ExpressionCollection target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(GreaterThan target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(GreaterThanEquals target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(In target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(LessThan target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(LessThanEquals target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(Minus target, C context) {
        return visitExpression(target, context);
    }

    /**
     * Node is routed as a term, not as an expression, so a visitor that overrides only
     * visitExpression sees nothing for nodes.
     */
    @Override
    public R visit(Node target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(Not target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(NotEquals target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(NotIn target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(Or target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(Regex target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(RegexMismatch target, C context) {
        return visitExpressionTerm(target, context);
    }

    /**
     * SelectDistinct and UniqueLang count as expressions here, so they share the visitExpression
     * path with the logical operators.
     */
    @Override
    public R visit(SelectDistinct target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(StringContains target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(StringEndsWith target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(StringStartWith target, C context) {
        return visitExpressionTerm(target, context);
    }

    @Override
    public R visit(UniqueLang target, C context) {
        return visitExpression(target, context);
    }

    @Override
    public R visit(Value target, C context) {
        // Value bypasses both hooks, so overriding visitExpressionTerm alone leaves values
        // unhandled; override this method to see them.
        return null;
    }

    /**
     * Receives All, AllExists, And, Exists, ExpressionCollection, Minus, Not, Or, SelectDistinct
     * and UniqueLang; their terms are reachable through getTerms() but are not visited.
     */
    protected R visitExpression(Expression target, C context) {
        return null;
    }

    /**
     * Receives every comparison, regex, string-match and membership term plus Node; with the raw
     * ExpressionTerm type, getValue() returns Object here.
     */
    protected R visitExpressionTerm(ExpressionTerm target, C context) {
        return null;
    }
}
