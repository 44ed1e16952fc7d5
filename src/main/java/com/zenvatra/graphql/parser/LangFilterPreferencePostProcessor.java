/*
 * Fills in a language filter for literal selections that lack one, walking the selection tree of
 * each query, create and update operation as an OperationVisitor. For every selection of type
 * Literal, and every selection named name, it picks a fetch language from the nearest query
 * argument preference. Failing that, it uses the schema property's language config, then a
 * schema-wide default for literal name properties. The chosen string becomes a LangFilter through
 * the shared ArgumentConverter. Delete mutations are left untouched, and an explicit langFilter
 * argument always wins.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.OperationVisitorContext;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SchemaLangConfig;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Query;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the value of the Arguments#langFilter
 */
@Order(300)
public class LangFilterPreferencePostProcessor implements OperationPostProcessor, OperationVisitor<Void, OperationVisitorContext> {
    private final ArgumentConverter argumentConverter;

    LangFilterPreferencePostProcessor(ArgumentConverter argumentConverter) {
        this.argumentConverter = argumentConverter;
    }

    @Override
    public void postProcess(Operation operation) {
        // None of the visit methods here reads the context, so null is passed.
        operation.accept(this, null);
    }

    @Override
    public Void visit(Query query, OperationVisitorContext context) {
        traverse(query);
        return null;
    }

    @Override
    public Void visit(Selection selection, OperationVisitorContext context) {
        // Complex non-Literal selections are only descended into; a Literal-typed selection never
        // reaches traverse, so its children are not visited.
        if (selection.isComplexType() && isNotLiteralSelection(selection)) {
            traverse(selection);
            return null;
        } else if ((!isNotLiteralSelection(selection) || isNameSelection(selection))) {
            if (selection.getArguments().getLangFilter().isPresent()) {
                return null;
            }

            String fetchLang = resolveLanguagePreference(selection);
            if (fetchLang != null) {
                // convert if a preference is resolved for this literal selection
                Object convertedValue = convertLangPreferenceToFilter(selection, fetchLang);
                // A converter result that is not a LangFilter leaves the selection without a
                // filter rather than failing.
                if (convertedValue instanceof LangFilter) {
                    selection.getArguments().setLangFilter((LangFilter) convertedValue);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public Void visit(CreateMutation mutation, OperationVisitorContext context) {
        traverse(mutation);
        return null;
    }

    @Override
    public Void visit(UpdateMutation mutation, OperationVisitorContext context) {
        traverse(mutation);
        return null;
    }

    @Override
    public Void visit(DeleteMutation deleteMutation, OperationVisitorContext context) {
        return null;
    }

    /**
     * Resolution order, first hit wins: query argument preference, schema property fetch config,
     * then the name default, which itself yields null when nothing applies.
     */
    private String resolveLanguagePreference(Selection selection) {
        Optional<String> langPreference = resolveQueryLangPreference(selection);

        return langPreference.orElseGet(() -> resolveSchemaPropertyLangPreference(selection)
                .orElseGet(literalNameDefault(selection)));
    }

    private static boolean isNotLiteralSelection(Selection selection) {
        return !"Literal".equals(selection.getType());
    }

    private static boolean isNameSelection(Selection selection) {
        return "name".equals(selection.getName());
    }

    /**
     * The nearest preference wins: a selection with none, whose parent says en and whose
     * grandparent says de, resolves to en; reaching the root with none gives an empty Optional.
     */
    private static Optional<String> resolveQueryLangPreference(Selection selection) {
        // search up the argument hierarchy until a preference is found
        Optional<String> preference = selection.getArguments().getLangFilterPreference();
        Selectable parent = selection;

        while (!preference.isPresent() && parent.getParent() != null) {
            parent = parent.getParent();
            preference = parent.getArguments().getLangFilterPreference();
        }
        return preference;
    }

    /**
     * Applies only to scalar properties whose type supports language strings and that carry a
     * language config; a blank fetch value is trimmed to null and so counts as absent.
     */
    private static Optional<String> resolveSchemaPropertyLangPreference(Selection selection) {
        return selection.getProperty().filter(PropertyShape::isScalarType)
                .filter(property -> property.getScalarType().isLangStringSupported())
                .filter(property -> property.getLangConfig() != null)
                .map(property -> StringUtils.trimToNull(property.getLangConfig().getFetch()));
    }

    /**
     * Only name selections backed by a literal property get a default; the schema-wide language
     * config is reached through the type's containing shapes and schema, and ANY is used when that
     * config is absent or has no default name fetch.
     */
    private Supplier<? extends String> literalNameDefault(Selection selection) {
        return () -> {
            if (isNameSelection(selection) && isLiteralName(selection)) {
                return selection.getDefinedInType().getContainedIn().getContainedIn().getConfig().getLang()
                        .filter(SchemaLangConfig::hasDefaultNameFetch).map(SchemaLangConfig::getDefaultNameFetch)
                        // default to ANY if no config
                        .orElse("ANY");
            } else {
                return null;
            }
        };
    }

    private static boolean isLiteralName(Selection selection) {
        return selection.getProperty().filter(PropertyShape::isLiteral).isPresent();
    }

    private Object convertLangPreferenceToFilter(Selection selection, String fetchLang) {
        // Converted as a lang argument of a QUERY, with the selection's own arguments and
        // variables as context.
        return argumentConverter.convert("lang", fetchLang, new ArgumentParserContext(
                selection.getName(), OperationType.QUERY, getContainingType(selection),
                selection.getArguments(), argumentConverter, selection.getVariables()));
    }

    /**
     * The shape named by the selection's type serves as the containing type when the schema has
     * one under that name.
     */
    private Shape getContainingType(Selection selection) {
        Shapes shapes = selection.getDefinedInType().getContainedIn();
        Shape shape = shapes.get(selection.getType());
        if (shape != null) {
            return shape;
        }
        // fall back to Object if there isn't an actual type shape
        return shapes.get("Object");
    }

    private void traverse(Selectable selectable) {
        List<Selection> selections = selectable.getSelections();
        for (Selection selection : selections) {
            selection.accept(this, null);
        }
    }
}
