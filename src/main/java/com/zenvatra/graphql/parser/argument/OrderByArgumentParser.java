/*
 * Turns an orderBy argument into a flat, ordered list of Order entries. In map form, each key is
 * converted to a property name through the schema prefixes. A string value gives an Order for that
 * property carrying that string, and a nested map is walked recursively, with each leaf adding an
 * Order whose reference chain lists the keys above it. A plain string gives one Order with no
 * property, and any other type gives null.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderByArgumentParser implements ArgumentParser {

    public static final String NAME = "orderBy";

    @Override
    public Object parseArgument(Object orderKey, ArgumentParserContext parserContext) {
        if (orderKey instanceof Map) {
            List<Order> orderings = new LinkedList<>();
            @SuppressWarnings("unchecked")
            Iterator<Map.Entry> it = ((Map) orderKey).entrySet().iterator();
            SomlSchema schema = parserContext.getContainingType().getContainedIn().getContainedIn();
            while (it.hasNext()) {
                Map.Entry next = it.next();
                Object value = next.getValue();
                // Values that are neither a map nor a string are skipped.
                if (value instanceof Map<?, ?>) {
                    // each top-level entry starts its own reference chain
                    List<String> referenceChain = new LinkedList<>();
                    referenceChain.add(getOrderProperty(next, schema));
                    // For example, {"author": {"name": "ASC"}} yields one Order with chain
                    // [author], property name and value "ASC", each key shown here before prefix
                    // conversion.
                    generateOrderingChain(orderings, referenceChain,(Map<String, Object>) value, schema);
                } else if(value instanceof String) {
                    orderings.add(new Order(
                            Collections.emptyList(),
                            getOrderProperty(next, schema),
                            (String) value
                    ));
                }
            }
            return orderings;
        } else if (orderKey instanceof String) {
            List<Order> orderings = new LinkedList<>();
            // Only the string is kept, with an empty chain and a null property.
            orderings.add(new Order(Collections.emptyList(), null, (String) orderKey));
            return orderings;
        }
        return null;
    }

    private static String getOrderProperty(Map.Entry next, SomlSchema somlSchema) {
        return somlSchema.getPrefixes().toName((String) next.getKey());
    }

    private static void generateOrderingChain(List<Order> orderings, List<String> parentReference,
        Map<String, Object> orderingMap, SomlSchema schema) {
        // An empty nested map still adds an Order for its chain, built with the two-argument
        // constructor and no property.
        if (orderingMap.isEmpty()) {
            orderings.add(new Order(parentReference, null));
            return;
        }
        for(Map.Entry next : orderingMap.entrySet()) {
            Object value = next.getValue();

            if (value instanceof String) {
                orderings.add(new Order(
                        parentReference,
                        getOrderProperty(next, schema),
                        (String) value
                ));
            } else if (value instanceof Map) {
                //Copy needed as parentReference is a simple list
                List<String> childReference = new ArrayList<>(parentReference);
                childReference.add(getOrderProperty(next, schema));
                generateOrderingChain(orderings, childReference, (Map<String, Object>) value, schema);
            }
        }

    }

    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser(NAME, this);
    }
}
