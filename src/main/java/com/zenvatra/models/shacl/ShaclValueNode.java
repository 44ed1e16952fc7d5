/*
 * Shared base of the single-value leaf nodes: subclasses pass a constraint and a value, given
 * directly or through a context, and toTurtle joins the constraint's local name with the value's
 * string form.
 */
package com.zenvatra.models.shacl;

/**
 * A leaf node holding a single value, printed as {@code sh:<name> <value> ; }.
 */
public abstract class ShaclValueNode implements ShaclNode {
    private final ShaclConstraint constraint;
    private Object value;

    protected ShaclValueNode(ShaclConstraint constraint, Object value) {
        this.constraint = constraint;
        this.value = value;
    }

    protected ShaclValueNode(ShaclConstraint constraint, ConstraintContext context) {
        // The context must not be null; its constraint value is read once, here.
        this(constraint, context.getConstraintValue());
    }

    @Override
    public String getName() {
        return constraint.getLocalName();
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Replaces the value.
     */
    @Override
    public void addValues(Object value) {
        this.value = value;
    }

    @Override
    public String toTurtle() {
        // A value of 5 gives "sh:" + name + " 5 ; ", and a null value prints as null.
        return "sh:" + getName() + " " + value + " ; ";
    }
}
