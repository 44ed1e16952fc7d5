package com.zenvatra.models.query;

import java.util.List;

/**
 * An operator over a list of terms. The term list is live: changes to it change the expression.
 */
public interface Expression extends ExpressionTerm<List<ExpressionTerm>> {

    default List<ExpressionTerm> getTerms() {
        return getValue();
    }

    default Expression addTerm(ExpressionTerm term) {
        getTerms().add(term);
        return this;
    }

    /**
     * Throws IllegalStateException when the expression has too few terms for its operator.
     */
    default void validate() {
    }
}
