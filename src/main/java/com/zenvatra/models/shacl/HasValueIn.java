/*
 * Builds the dash:hasValueIn constraint from the list held in the constraint context, quoting
 * string entries when the target is scalar. It then writes that list as a Turtle collection.
 */
package com.zenvatra.models.shacl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code ShaclNode} containing the list of values for the dash:hasValueIn constraint.
 */
public class HasValueIn implements ShaclNode {
    private List<Object> values;

    public HasValueIn(ConstraintContext context) {
        this.values = (List<Object>) context.getConstraintValue();

        // String values of scalar targets are wrapped in double quotes
        for (int i = 0; i < values.size(); i++) {
            // Boolean.TRUE.equals treats a null scalar flag as false, and wrapIfMissing leaves
            // strings that are already quoted untouched.
            if (values.get(i) instanceof String && Boolean.TRUE.equals(context.isTargetScalar())) {
                values.set(i, StringUtils.wrapIfMissing((String) values.get(i), '"'));
            }
        }
    }

    @Override
    public String getName() {
        return ShaclConstraint.HAS_VALUE_IN.getLocalName();
    }

    @Override
    public Object getValue() {
        return values;
    }

    @Override
    public void addValues(Object values) {
        this.values = (List) values;
    }

    @Override
    public String toTurtle() {
        // List toString gives ["a", "b"]; dropping the commas and swapping the brackets yields
        // dash:hasValueIn ("a" "b") ; followed by a space.
        return "dash:" + this.getName() +
                " " + this.getValue().toString()
                .replace(",", "")
                .replace("[", "(")
                .replace("]", ")") + " ; ";
    }
}
