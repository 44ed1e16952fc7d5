package com.zenvatra.graphql.parser;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.LinkedList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The Class which is in charge creating new Selection instances.
 */
public class SelectionBuilder {

    private final SomlSchema somlSchema;

    public SelectionBuilder(SomlSchema somlSchema) {
        this.somlSchema = somlSchema;
    }

    /**
     * Action which adds the newly created instance to the 'selections' list of the parent.
     *
     * @param name   Name of the new {@link Selection} instance
     * @param type  Type of the parent. Consult {@link #pathToSelectable(String, String, Selectable, Consumer)}
     * @param parent {@link Selection} instance
     * @return {@link Supplier} which generates the instance
     */
    public Supplier<Selection> addSelection(String name, String type, Selectable parent) {
        // Creation is deferred: each get() builds a new selection and appends it to the parent's
        // selections, so calling it twice adds two.
        return () -> pathToSelectable(name, type, parent, parent.getSelections()::add);
    }

    /**
     * Same as addSelection, except the new selection goes to the parent's where selections.
     */
    public Supplier<Selection> addWhereSelection(String name, String type, Selectable parent) {
        return () -> pathToSelectable(name, type, parent, parent.getWhereSelections()::add);
    }

    /**
     * Generation of the new {@link Selection} being added to the parent.
     * The {@link Selection} type is important, used as identification of which {@link Shape} of the ontology it is.
     * {@link PropertyShape} gives more details about the type.
     * By the property shape the {@link PropertyShape#isLiteral()} and a {@link PropertyShape#getRange()} are detected
     * to determine the new {@link Selection} instance value.
     *
     * @param nodeName   name of the new instance
     * @param parentType type of the parent, used to read the property type
     * @param parent     {@link Selection} parent
     * @param consumer   action if and how the newly created instance will be added to the parent.
     *                   It will go to 'selections' or 'where'. See {@link #addSelection(String, String, Selectable)}
     *                   and {@link #addWhereSelection(String, String, Selectable)}
     * @return the newly created {@link Selection} instance
     */
    Selection pathToSelectable(String nodeName, String parentType, Selectable parent, Consumer<Selection> consumer) {
        String currentParentType = parentType;
        // For a "Literal" parent type, the real type is taken from the parent selection with any
        // "_Mutation_Response" suffix removed. For example, "Person_Mutation_Response" becomes
        // "Person".
        if("Literal".equals(currentParentType)) {
            currentParentType = parent.getType();
            if (currentParentType.endsWith("_Mutation_Response")) {
                currentParentType = currentParentType.replace("_Mutation_Response", "");
            }
        }
        Selection tempSelection = new Selection();
        tempSelection.setSelections(new LinkedList<>());
        Prefixes prefixes = somlSchema.getPrefixes();
        String name = nodeName;
        // Names starting with "__", such as __typename, are kept verbatim; all other names are
        // converted through the prefixes.
        if (!name.startsWith("__")) {
            name = prefixes.toName(nodeName);
        }
        tempSelection.setName(name);
        String parentTypeIri = prefixes.nameToShortIri(currentParentType);
        Shape definedInType = somlSchema.getObjects().get(parentTypeIri);
        tempSelection.setDefinedInType( definedInType );
        tempSelection.setDefinedIn(currentParentType);
        tempSelection.setParent(parent);
        // Generated selections are single-valued, optional, nullable and marked as not requested
        // by the user.
        tempSelection.setCollection(false);
        tempSelection.setMandatory(false);
        tempSelection.setNonNullable(false);
        tempSelection.setRequestedByUser(false);
        // This runs after the name and defined-in type are set on the selection.
        PropertyShape propertyShape = tempSelection.getProperty().orElse(null);
        if( propertyShape != null ) {
            // Literal properties get the type "Literal"; other properties take their range as the
            // type.
            if (propertyShape.isLiteral()) {
                tempSelection.setType("Literal");
            } else {
                tempSelection.setType(propertyShape.getRange());
            }
            if (null != propertyShape.getRangeCheck()) {
                tempSelection.setRangeCheck(propertyShape.getRangeCheck());
            }
        } else {
            // Without a property, the selection is typed "string" and has no range check.
            tempSelection.setType("string");
            tempSelection.setRangeCheck(false);
        }
        // The consumer attaches the selection to its parent before it is returned.
        consumer.accept(tempSelection);
        return tempSelection;
    }
}
