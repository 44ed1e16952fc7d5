package com.zenvatra.models.query;

/**
 * EXISTS: some value matches. A new Exists collects its terms in one inner And, created on the
 * first addTerm, which is its single term. {@link #withoutAndContainer()} adds terms directly.
 */
public class Exists extends AbstractExpression {

    private boolean andContainer = true;

    public static Exists withoutAndContainer() {
        Exists exists = new Exists();
        exists.andContainer = false;
        return exists;
    }

    @Override
    public Exists addTerm(ExpressionTerm term) {
        if (andContainer && getTerms().isEmpty()) {
            getTerms().add(new And());
        }
        if (andContainer && getTerms().get(0) instanceof And) {
            ((And) getTerms().get(0)).addTerm(term);
        } else {
            getTerms().add(term);
        }
        return this;
    }

    @Override
    public String getName() {
        return "EXISTS";
    }

    @Override
    public void validate() {
        checkForAtLeastOneTerm();
    }

    @Override
    public <R, C extends ExpressionVisitorContext> R accept(ExpressionVisitor<R, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Exists deepCopy() {
        Exists copy = copyInto(new Exists());
        copy.andContainer = andContainer;
        return copy;
    }
}
