package com.zenvatra.models.shacl;

/**
 * The value of a constraint and whether the property it constrains has a scalar range.
 */
public class ConstraintContext {
    private final Boolean isTargetScalar;
    private Object constraintValue;

    public ConstraintContext(Boolean isTargetScalar, Object constraintValue) {
        this.isTargetScalar = isTargetScalar;
        this.constraintValue = constraintValue;
    }

    public Object getConstraintValue() {
        return constraintValue;
    }

    public void setConstraintValue(Object constraintValue) {
        this.constraintValue = constraintValue;
    }

    public Boolean isTargetScalar() {
        return isTargetScalar;
    }
}
