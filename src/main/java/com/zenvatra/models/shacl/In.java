/*
 * Builds the sh:in constraint from the list in the constraint context, quoting string entries for
 * scalar targets. It then writes that list as a Turtle collection.
 */
package com.zenvatra.models.shacl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code ShaclNode} containing the list of values for the sh:in node.
 */
public class In implements ShaclNode {
    private List<Object> values;

    public In(ConstraintContext context) {

        this.values = (List<Object>) context.getConstraintValue();

        // String values of scalar targets are wrapped in double quotes
        for (int i = 0; i < values.size(); i++) {
            // A null scalar flag counts as false here, and entries already wrapped in double
            // quotes are kept as they are.
            if (values.get(i) instanceof String && Boolean.TRUE.equals(context.isTargetScalar())) {
                values.set(i, StringUtils.wrapIfMissing((String) values.get(i), '"'));
            }
        }
    }

    @Override
    public String getName() {
        return ShaclConstraint.IN.getLocalName();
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
        // For values [1, 2] the result is sh:in (1 2) ; because the commas are removed and the
        // square brackets become parentheses.
        return "sh:" + this.getName() +
                " " + this.getValue().toString()
                .replace(",", "")
                .replace("[", "(")
                .replace("]", ")") + " ; ";
    }
}
