/*
 * Lists every concrete expression class the tree can hold, so adding a class means adding a visit
 * here, in AbstractExpressionVisitor and in every direct implementor. Each class's accept calls
 * visit(this, context), and the overload is chosen by the static type of this.
 */
package com.zenvatra.models.query;

/**
 * One visit per concrete class of the expression tree (double dispatch through
 * {@link ExpressionValue#accept}).
 */
public interface ExpressionVisitor<R, C extends ExpressionVisitorContext> {

    R visit(All target, C context);

    R visit(AllExists target, C context);

    R visit(And target, C context);

    R visit(CaseInsensitiveRegex target, C context);

    R visit(CaseInsensitiveRegexMismatch target, C context);

    R visit(Equals target, C context);

    R visit(Exists target, C context);

    R visit(ExpressionCollection target, C context);

    R visit(GreaterThan target, C context);

    R visit(GreaterThanEquals target, C context);

    R visit(In target, C context);

    R visit(LessThan target, C context);

    R visit(LessThanEquals target, C context);

    R visit(Minus target, C context);

    R visit(Node target, C context);

    R visit(Not target, C context);

    R visit(NotEquals target, C context);

    R visit(NotIn target, C context);

    R visit(Or target, C context);

    R visit(Regex target, C context);

    R visit(RegexMismatch target, C context);

    R visit(SelectDistinct target, C context);

    R visit(StringContains target, C context);

    R visit(StringEndsWith target, C context);

    R visit(StringStartWith target, C context);

    R visit(UniqueLang target, C context);

    /**
     * Value is a leaf with no name; AbstractExpressionVisitor answers it with null rather than
     * passing it to a hook.
     */
    R visit(Value target, C context);
}
