/*
 * Carries the outcome of a permission check: an allowed flag plus a set of constraints limiting
 * what is allowed. Forbidden, allowed and not-calculated are shared instances, while constrained
 * results are created on each call with allowed set to true.
 */
package com.zenvatra.models.security;

import com.zenvatra.models.Constraint;
import com.zenvatra.models.Constraints;
import com.zenvatra.models.Shape;

import java.util.Collections;
import java.util.Set;

public class RbacResult {
    private static final RbacResult FORBIDDEN_RESULT = new RbacResult(false, Collections.emptySet());
    private static final RbacResult ALLOWED_RESULT = new RbacResult(true, Collections.emptySet());
    /**
     * This result is not allowed, yet it holds Constraint.DUMMY, so isConstrained reports true for
     * it.
     */
    private static final RbacResult NOT_CALCULATED = new RbacResult(false, Collections.singleton(Constraint.DUMMY));
    private final boolean allowed;
    private final Set<Constraint> constraints;

    private RbacResult(boolean allowed, Set<Constraint> constraints) {
        this.allowed = allowed;
        this.constraints = constraints;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isConstrained() {
        return constraints != null && !constraints.isEmpty();
    }

    public boolean isFilterOnlyConstrainedAgainst(Shape shape) {
        if(!isConstrained()) {
            return false;
        }
        return Constraints.constrainOnlyByFilters(constraints, shape);
    }

    public boolean isCalculated() {
        // This class does not override equals, so the check compares identity with the shared
        // instance; a newly built result with the same contents still counts as calculated.
        return !NOT_CALCULATED.equals(this);
    }

    public Set<Constraint> getConstraints() {
        return constraints;
    }

    public static RbacResult forbidden() {
        return FORBIDDEN_RESULT;
    }

    public static RbacResult allowed() {
        return ALLOWED_RESULT;
    }

    public static RbacResult notCalculated() {
        return NOT_CALCULATED;
    }

    public static RbacResult constrained(Set<Constraint> constraints) {
        return new RbacResult(true, constraints);
    }

    @Override
    public String toString() {
        return "RbacResult{" +
                "allowed=" + allowed +
                ", constraints=" + constraints +
                '}';
    }
}
