/*
 * Builds "where selections" on an operation's selection tree, so that each property path named in
 * a where filter has a node to bind to. postProcess walks the operation and its nested selections
 * depth-first. NodePathCollector turns each where expression into paths of (type, property) steps,
 * and each path is walked from the selectable that owns the filter. At each step an existing where
 * selection with that name is reused, or SelectionBuilder supplies one. For mutations, detached
 * selections are then built for preconditions, property-change filters and object filters, and set
 * on those objects.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionValue;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

@Order(value = 500)
public class WhereFilterSelectionGenerator implements OperationPostProcessor {

    /**
     * Bound to the schema given at construction and used for every path step that has no matching
     * where selection yet.
     */
    private final SelectionBuilder selectionBuilder;

    public WhereFilterSelectionGenerator(SomlSchema somlSchema) {
        selectionBuilder = new SelectionBuilder(somlSchema);
    }

    @Override
    public void postProcess(Operation operation) {
        // Runs for every operation, mutations included, so mutation-specific selections are added
        // after the ordinary where selections exist.
        createWhereSelection(operation);
        if (operation instanceof Mutation) {
            createMutationWhereSelections((Mutation) operation);
        }
    }

    private void createWhereSelection(Selectable selectable) {
        Arguments arguments = selectable.getArguments();
        // A selectable without a where argument adds nothing here, but its children are still
        // visited below.
        arguments.getWhere().ifPresent(collectAndProcess(selectable));
        selectable.getSelections().forEach(this::createWhereSelection);
    }

    private Consumer<ExpressionValue<?>> collectAndProcess(Selectable selectable) {
        // a fresh collector context is used for every expression
        return expression -> expression
                .accept(new NodePathCollector(), new NodePathCollector.Context())
                .forEach(processWherePath(selectable));
    }

    /**
     * Each step's key is a type and its value a property name; the walk restarts at the root
     * selectable for every path. Example: path [(Person, address), (Address, city)] finds or adds
     * "address" under the selectable, then "city" under that node, so shared prefixes reuse nodes.
     */
    private Consumer<List<Pair<String, String>>> processWherePath(Selectable selectable) {
        return wherePath -> {
            Selectable current = selectable;
            for (Pair<String, String> step : wherePath) {
                // current is reassigned at the end of the step, so the node the step starts from
                // is kept in parent for the builder call.
                Selectable parent = current;
                String type = step.getKey();
                String property = step.getValue();
                // Nodes are matched by name only, so two paths through the same property share one
                // node.
                current = current.getWhereSelections().stream()
                        .filter(sel -> sel.getName().equals(property))
                        .findFirst()
                        .orElseGet(selectionBuilder.addWhereSelection(property, type, parent));
            }
        };
    }

    private void createMutationWhereSelections(Mutation operation) {
        // A mutation without a changes argument yields an empty list, and the loop does nothing.
        List<Change> changes = operation.getArguments().getChanges()
                .orElse(Collections.emptyList());
        for (Change change : changes) {
            if (change.hasPreconditions() && change.getPreconditions().getPrecondition() != null) {
                // With an incoming relation, the precondition's paths are rooted at a detached
                // selection for that relation; otherwise the whole operation converted to a query
                // serves as its selection and no paths are collected.
                if (change.getPreconditions().getIncomingRelation() != null) {
                    Selection selection = createDummySelection(change.getShape(),
                            change.getPreconditions().getIncomingRelation());
                    collectAndProcess(selection).accept(change.getPreconditions().getPrecondition());
                    change.getPreconditions().getPreconditionSelection().setSelection(selection);
                } else {
                    change.getPreconditions().getPreconditionSelection()
                            .setSelection(operation.toQuery());
                }
            }
            // Each property change that carries a where filter gets its own detached selection,
            // rooted at that property on the change's shape.
            change.getChanges().stream()
                    .filter(propertyChange -> propertyChange.getWhere() != null)
                    .forEach(propertyChange -> {
                        Selection selection = createDummySelection(change.getShape(),
                                change.getPropertyChangeShape(propertyChange.getName()));
                        collectAndProcess(selection).accept(propertyChange.getWhere());

                        propertyChange.getWhereSelection().setSelection(selection);
                    });
            // Object filters are grouped by property name; every filter gets a fresh selection, so
            // filters on one property never share nodes.
            change.getAllFilteredObjects().forEach((property, filters) ->
                    filters.forEach(filter -> {
                        Selection selection = createDummySelection(change.getShape(),
                                change.getPropertyChangeShape(property));
                        collectAndProcess(selection).accept(filter.getExpression());

                        filter.setSelection(selection);
                    })
            );
        }
    }

    /**
     * The type is the GraphQL scalar name for scalar properties, otherwise the range IRI turned
     * into a name by the schema prefixes, reached through the shape's container's container. The
     * selection starts with an empty child list for processWherePath to extend.
     */
    private static Selection createDummySelection(Shape shape, PropertyShape property) {
        Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();

        Selection tempSelection = new Selection();
        tempSelection.setName(property.getName());
        tempSelection.setDefinedInType(shape);
        if (property.isScalarType()) {
            tempSelection.setType(property.getScalarType().getGraphql());
        } else {
            tempSelection.setType(prefixes.toName(property.getRange()));
        }
        tempSelection.setDefinedIn(shape.getId());
        tempSelection.setSelections(new LinkedList<>());

        return tempSelection;
    }
}
