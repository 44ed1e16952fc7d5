package com.zenvatra.models.query;

import com.zenvatra.models.ErrorMessages;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * An expression whose value is its list of child terms. A LinkedList is used unless a container is
 * supplied.
 */
abstract class AbstractExpression extends AbstractExpressionTerm<List<ExpressionTerm>> implements Expression {

    /**
     * @see #AbstractExpression(List)
     */
    AbstractExpression() {
        super(new LinkedList<>());
    }

    /**
     * Initialise a new {@link AbstractExpression} with the given {@link List} of expression terms as the holder of all
     * the children {@link ExpressionTerm}s.
     *
     * @param termContainer - an {@link List} of {@link ExpressionTerm}s used for this expression.
     */
    AbstractExpression(List<ExpressionTerm> termContainer) {
        super(termContainer);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractExpression)) {
            return false;
        }
        // The base comparison runs first. The terms are then compared as lists, so the same terms
        // in a different order are not equal.
        if (!super.equals(obj)) {
            return false;
        }
        AbstractExpression that = (AbstractExpression) obj;
        return getTerms().equals(that.getTerms());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getTerms());
    }

    @Override
    public String toString() {
        return '{' + getName() + ": " + getTerms() + '}';
    }

    /**
     * Guards operators that need an operand. An empty term list throws IllegalStateException with
     * the expression name in the message.
     */
    protected void checkForAtLeastOneTerm() {
        // Is at least one term
        if (getTerms().isEmpty()) {
            throw new IllegalStateException(ErrorMessages.get("invalidOperand.minimum.one.term", getName()));
        }
    }

    /**
     * Needs at least two terms. The message includes the terms that are present so the bad operand
     * can be seen.
     */
    protected void checkForAtLeastTwoTerms() {
        // Is at least two terms
        if (getTerms().size() < 2) {
            throw new IllegalStateException(ErrorMessages.get("invalidOperand.minimum.two.terms", getName(), getTerms()));
        }
    }

}
