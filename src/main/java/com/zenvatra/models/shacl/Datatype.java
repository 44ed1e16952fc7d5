package com.zenvatra.models.shacl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The sh:datatype node, e.g. sh:datatype xsd:string ; . Further datatypes added to it (the members
 * of a union type) make it print the alternatives: sh:or ( [ sh:datatype xsd:date ; ] [ sh:datatype
 * xsd:gYear ; ] ) ; .
 */
public class Datatype implements ShaclNode {
    private final List<Object> datatypes = new ArrayList<>();

    public Datatype(ConstraintContext context) {
        addValues(context.getConstraintValue());
    }

    @Override
    public String getName() {
        return ShaclConstraint.DATATYPE.getLocalName();
    }

    /**
     * The datatype, or the list of datatypes once there are several.
     */
    @Override
    public Object getValue() {
        return datatypes.size() == 1 ? datatypes.get(0) : datatypes;
    }

    @Override
    public void addValues(Object value) {
        if (value instanceof Collection) {
            datatypes.addAll((Collection<?>) value);
        } else {
            datatypes.add(value);
        }
    }

    @Override
    public String toTurtle() {
        if (datatypes.size() == 1) {
            return "sh:" + getName() + " " + datatypes.get(0) + " ; ";
        }
        return datatypes.stream().map(datatype -> "[ sh:" + getName() + " " + datatype + " ; ]")
                .collect(Collectors.joining(" ", "sh:or ( ", " ) ; "));
    }
}
