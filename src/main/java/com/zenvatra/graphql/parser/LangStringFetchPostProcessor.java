/*
 * Turns a fetch-mode language filter on a literal selection into one sibling selection per
 * included language, each limited to a single value and carrying its own where expression. The
 * whole operation tree is walked, and every selection with a langFilter is rewritten in place.
 * Parse failures from any of them are collected and thrown together once the walk ends. The
 * filter's tokens are split by inclusion, with each inclusion keeping the exclusions that apply to
 * it; each part is re-serialized, adjusted for the caller's accept languages and parsed again.
 * SelectionBuilder creates the new selections, and the original stays in place but is marked as
 * not queryable.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.SourceLocation;

import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Creates Literal fetch filters specific to selections based on the lang filter
 * <p>
 * Injects multiple selections for specific lang filter expression.
 */
@Order(400)
public class LangStringFetchPostProcessor implements OperationPostProcessor {
    private final SomlSchema somlSchema;
    private final SelectionBuilder selectionBuilder;
    private final ArgumentConverter argumentConverter;

    protected LangStringFetchPostProcessor(SomlSchema somlSchema, ArgumentConverter argumentConverter) {
        this.somlSchema = somlSchema;
        this.selectionBuilder = new SelectionBuilder(somlSchema);
        this.argumentConverter = argumentConverter;
    }

    @Override
    public void postProcess(Operation operation) {
        List<GraphQLError> errors = new ArrayList<>();
        createSelections(operation, errors);

        if (!errors.isEmpty()) {
            throw new InvalidOperationException("Failed to parse language filter used for literal selections", errors);
        }
    }

    private void createSelections(Selectable selectable, List<GraphQLError> errors) {
        // A failing selection only adds its errors, so sibling and child selections are still
        // processed.
        if (selectable.getArguments().getLangFilter().isPresent()) {
            try {
                processSelection(selectable);
            } catch (InvalidOperationException ioe) {
                errors.addAll(ioe.getErrors());
            }
        }
        // The child list is copied because processing a child inserts new selections into this
        // very list; the injected siblings are therefore not visited in this walk.
        new ArrayList<Selectable>(selectable.getSelections())
                .forEach(subSelection -> createSelections(subSelection, errors));
    }

    private void processSelection(Selectable selectable) {
        LangFilter filter = selectable.getArguments().getLangFilter().orElse(null);
        // Operations and other non-Selection nodes, filters in filter mode and fetch-all filters
        // keep their single selection unchanged.
        if (!(selectable instanceof Selection) || filter == null || filter.isInFilterMode() || filter.isFetchAll()) {
            // inFilterMode - do not do anything here, it is already ok
            return;
        } else {
            List<Selection> selections = addLiteralSpecificFetchSelections(filter, selectable, selectable.getName());
            // Each selection filled by addLiteralSpecificFetchSelections gets limit 1. So any
            // filled one triggers this, and each injected selection returns at most one value.
            if (shouldLoadWithMultiSelection(selections)) {
                // the parent contains multiple selections for this property
                // only 'limit' 1 selections are injected so the amount of tuples returned in any case is known
                ((Selection) selectable).setAsNoneQueryable();

                Selectable parent = selectable.getParent();
                // The new selections go right after the original, so with the original at index 2
                // and two injected selections, they take indexes 3 and 4 and later siblings shift
                // by two.
                int index = parent.getSelections().indexOf(selectable);
                parent.getSelections().addAll(index + 1, selections);
                for (Selection selection : selections) {
                    selection.setParent(selectable.getParent());
                    // copy type from original node
                    selection.setType(selectable.getType());
                    // Type and alias are copied so that each injected selection matches the
                    // original node it stands beside.
                    selection.setAlias(selectable.getAlias());
                }
            }
        }
    }

    private boolean shouldLoadWithMultiSelection(List<Selection> selections) {
        // Every filled selection gets limit 1 here, so this is false only when the split produced
        // no filters and no selection received a limit; then nothing is inserted.
        return selections.stream().anyMatch(selection -> selection.getArguments().getLimit().isPresent());
    }

    private List<Selection> addLiteralSpecificFetchSelections(LangFilter filter, Selectable currentParentSelection, String node) {
        List<Selection> selections = new LinkedList<>();

        Selectable parent = currentParentSelection.getParent();
        // The list is filled only through the selections::add callback given to SelectionBuilder;
        // the first selection is built before splitting because splitPerLang uses it as the
        // parsing context.
        Selection selection = selectionBuilder.pathToSelectable(node, parent.getType(), parent, selections::add);

        List<LangFilter> filterLanguages = splitPerLang(filter, selection);
        Iterator<LangFilter> it = filterLanguages.iterator();
        // Each filter configures the current selection, and a new one is built only while more
        // filters remain, so no selection is built that no filter fills.
        while (it.hasNext()) {
            LangFilter langFilter = it.next();
            selection.getArguments().setLangFilter(langFilter);
            selection.getArguments().setWhere(langFilter.getExpression());
            selection.getArguments().setLimit(1L);
            selection.setCollection(true);
            it.remove();

            if (it.hasNext()) {
                selection = selectionBuilder.pathToSelectable(node, parent.getType(), parent, selections::add);
            }
        }
        return selections;
    }

    /**
     * Exclusion tokens are grouped by identifier and inclusion groups are flattened into single
     * tokens; each inclusion then becomes one filter made of itself followed by the exclusions
     * sharing its identifier. With inclusions A and B and exclusions on B and C, A gets no
     * exclusion and B gets only the B exclusion, while an ANY inclusion would receive both.
     */
    private List<LangFilter> splitPerLang(LangFilter filter, Selectable parent) {
        // bunch together negative/positive filter parts
        Map<String, List<LangFilter.Token>> negativeMappings = filter.getTokens().stream()
                .filter(LangFilter.Token::isExclusion).collect(Collectors.groupingBy(LangFilter.Token::getIdentifier));

        List<LinkedList<LangFilter.Token>> results = filter.getTokens()
                .stream()
                .filter(LangFilter.Token::isInclusion)
                .flatMap(expandTokenGroups())
                .map(appendExclusionsToPositiveToken(negativeMappings))
                .collect(Collectors.toList());

        // Each token list is serialized back to text and parsed again, so every resulting
        // LangFilter gets its own where expression.
        return results.stream()
                .map(tokens -> LangFilter.Token.toString(tokens))
                .map(tokens -> parseLangFilter(tokens, parent)).collect(Collectors.toList());
    }

    private static Function<LangFilter.Token, Stream<LangFilter.Token>> expandTokenGroups() {
        return token -> {
            if (token instanceof LangFilter.TokenGroup) {
                LangFilter.TokenGroup tokenGroup = (LangFilter.TokenGroup) token;
                return tokenGroup.getTokens().stream();
            } else {
                return Stream.of(token);
            }
        };
    }

    private Function<LangFilter.Token, LinkedList<LangFilter.Token>> appendExclusionsToPositiveToken(Map<String, List<LangFilter.Token>> negativeMappings) {
        return token -> {
            LinkedList<LangFilter.Token> tokens = new LinkedList<>();
            tokens.add(token);
            String identifier = token.getIdentifier();

            if (LangFilter.TokenType.ANY.toString().equals(identifier)
                    || LangFilter.TokenType.ANY_LANG.toString().equals(identifier)) {
                // an inclusion for ANY in fetch mode means fetch "all" languages
                // so all exclusions are appended to it
                negativeMappings.values().forEach(tokens::addAll);
            } else {
                tokens.addAll(negativeMappings.getOrDefault(identifier, Collections.emptyList()));
            }
            return tokens;
        };
    }

    private LangFilter parseLangFilter(String filterValue, Selectable selectable) {
        // The where conversion runs as an UPDATE against the Literal object shape, using the
        // selection's arguments and variables.
        ArgumentParserContext parserContext = new ArgumentParserContext(selectable.getName(),
                OperationType.UPDATE, somlSchema.getObjects().get("Literal"),
                selectable.getArguments(), argumentConverter, selectable.getVariables());

        // The accept-language value from the variables is merged into the filter text by
        // LangFilter.applyUserLanguages before parsing.
        String updatedFilter = LangFilter.applyUserLanguages(filterValue, selectable.getVariables().getAcceptLanguage());
        LangFilter langFilter = parserLangFilter(updatedFilter, LangFilter::parseForFetching, selectable.getLocation());

        Map<String, Object> map = new HashMap<>();
        map.put("lang", langFilter);

        // The filter is wrapped as a map from lang to the filter and converted as a where
        // argument; the resulting expression is what addLiteralSpecificFetchSelections later sets
        // as the selection's where.
        ExpressionValue<?> expression = (ExpressionValue<?>) argumentConverter.convert("where", map, parserContext);

        langFilter.setExpression(expression);
        return langFilter;
    }

    /**
     * An IllegalArgumentException from the parser becomes an InvalidOperationException with one
     * validation error, located at the selection's line and column when known, which
     * createSelections then collects.
     */
    private LangFilter parserLangFilter(String rawValue, Function<String, LangFilter> langParser, SourceLocation location) {
        try {
            return langParser.apply(rawValue);
        } catch (IllegalArgumentException iae) {
            graphql.language.SourceLocation sourceLocation = null;
            if (location != null) {
                sourceLocation = new graphql.language.SourceLocation(location.getLine(), location.getColumn());
            }
            throw new InvalidOperationException("",
                    Collections.singletonList(new SimpleGraphQlError(iae.getMessage(),
                            sourceLocation == null ? null : Collections.singletonList(sourceLocation), ErrorType.ValidationError)));
        }
    }
}
