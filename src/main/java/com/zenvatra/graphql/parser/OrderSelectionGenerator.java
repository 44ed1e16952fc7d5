package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * This class is responsible for generating the necessary new {@link Selection}s when we have an orderBy section in the query that involves selections not provided in the fields().
 * Before: {
 *     "query Q1{
 *          MergedSubCategory(orderBy: {
 *              broader: {
 *                  prefLabel: {
 *                      value: {
 *                          dir: ASC
 *                      }
 *                  }
 *              }
 *          }){
 *              iri
 *          }
 *     }"
 *     }
 * After:
 * {
 *     $this: MergedSubCategory(order:...){
 *         iri
 *          , $this_broader: broader(){
 *               iri
 *                , $this_broader_prefLabel: prefLabel(){
 *                    iri value(order: {
 *                          dir: ASC
 *                      }){
 *                        iri
 *                      }
 *               }
 *          }
 *     }
 * }
 */
@Order(700)
class OrderSelectionGenerator implements OperationPostProcessor {

    private final SelectionBuilder selectionBuilder;

    OrderSelectionGenerator(SomlSchema somlSchema) {
        this.selectionBuilder = new SelectionBuilder(somlSchema);
    }

    @Override
    public void postProcess(Operation operation) {
        createOrderSelections(operation);
    }

    private void createOrderSelections(Selectable selectable) {
        // Orders are handled before recursing, so selections created for them are visited as well.
        selectable.getArguments()
                .getOrder()
                .ifPresent(
                        orderList ->
                                orderList.forEach(processOrderProperty(selectable)));

        selectable.getSelections().forEach(this::createOrderSelections);
    }

    private Consumer<com.zenvatra.models.query.Order> processOrderProperty(Selectable selectable) {
        return order -> {
            Selectable current = selectable;

            // Each path step reuses a child that matches by name or alias, so aliases such as
            // nameEn_en resolve. Selections inside fragments are never reused, and a new one is
            // created instead.
            for (String step : order.getOrderPath()) {
                Selectable parent = current;
                String type = parent.getType();

                // Find whether the selection already exist, otherwise create the selection
                current = current.getSelections()
                        .stream()
                        .filter(Selectable.byNameOrAlias(step))
                        .filter(selectionNotInFragment())
                        .findFirst()
                        .orElseGet(
                                selectionBuilder.addSelection(step, type, parent)
                        );
            }

            Selectable parent = current.getParent();
            // Only set the order direction if no sibling selection with the same name already
            // carries a "dir" argument.
            if (parent.getSelections().stream().noneMatch(Selectable.byName(current.getName())
                .and(selection -> selection.getArguments().containsKey("dir")))) {
                // The current selection is itself among its parent's selections, so a direction
                // already set on it is kept rather than overwritten.
                current.getArguments().setOrderDirection(order.isAscending());
            }
        };
    }

    private Predicate<? super Selectable> selectionNotInFragment() {
        return selectable -> !selectable.isInFragment();
    }
}
