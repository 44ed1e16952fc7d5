/*
 * A query-tree term for one property that carries its shape and property shape and holds a nested
 * expression to which its filter conditions are added. Visitors dispatch to it through accept.
 * deepCopy copies the nested expression but reuses the same shape objects.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

public class Node extends AbstractExpressionTerm<Expression> {

    private final String property;
    private final Shape shape;
    private final PropertyShape propertyShape;

    public Node(String property, Shape shape, PropertyShape propertyShape, Expression value) {
        // A null sub-expression is replaced by an empty And, so getValue is not null after this
        // constructor.
        super(value == null ? new And() : value);
        this.property = property;
        this.shape = shape;
        this.propertyShape = propertyShape;
    }

    public Node(String property, Shape shape, PropertyShape propertyShape) {
        // Starts from an empty ExpressionCollection, which append then fills.
        super(new ExpressionCollection());
        this.property = property;
        this.shape = shape;
        this.propertyShape = propertyShape;
    }

    /**
     * Adds to whichever expression is current, so after setSubExpression the term goes into the
     * new expression.
     */
    public Node append(ExpressionTerm term) {
        getValue().addTerm(term);
        return this;
    }

    public Node setSubExpression(Expression subExpression) {
        setValue(subExpression);
        return this;
    }

    @Override
    public String getName() {
        return property;
    }

    public Shape getShape() {
        return shape;
    }

    public PropertyShape getPropertyShape() {
        return propertyShape;
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Node deepCopy() {
        return new Node(property, shape, propertyShape, getValueCopy());
    }

    /**
     * A filter node that contains an empty and or expressions
     *
     * @return true if the node express only a "exists" check
     */
    public boolean isExistsCheck() {
        // A node built by either constructor and given no terms counts as an exists check.
        Expression expression = getValue();
        return (expression instanceof And || expression instanceof ExpressionCollection) && expression.getTerms().isEmpty();
    }
}
