package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.LangConfig;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.LangFilter.Token;
import com.zenvatra.models.query.Order;
import com.zenvatra.models.query.SourceLocation;

import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class processes order clauses which have language filter value, i.e. order on nameEn.
 * In order to achieve that we need several steps:
 * <ul>
 * <li>Add a new filtered selection for each combination of language and given order, i.e: nameEn: [ {lang: "en^;en", orderBy: { dir: "asc"}]</li>
 * <li>Remove the old order by property</li>
 * </ul>
 */
@com.zenvatra.models.extensions.Order(600)
public class LangStringOrderPostProcessor implements OperationPostProcessor {

    // The language name given for any language, which is not in the defined filter
    private static final String UNKNOWN_LANG = "other";

    private final SomlSchema somlSchema;
    private final SelectionBuilder selectionBuilder;
    private final ArgumentConverter argumentConverter;

    protected LangStringOrderPostProcessor(SomlSchema somlSchema, ArgumentConverter argumentConverter) {
        this.somlSchema = somlSchema;
        this.selectionBuilder = new SelectionBuilder(somlSchema);
        this.argumentConverter = argumentConverter;
    }

    /**
     * Adds proper order selections to the query.
     *
     * @param operation the operation to be processed
     */
    @Override
    public void postProcess(Operation operation) {
        // Errors from every selection in the tree are collected first, so one request reports all
        // invalid language filters together rather than stopping at the first.
        List<GraphQLError> errors = new ArrayList<>();
        createOrderSelections(operation, errors);
        if (!errors.isEmpty()) {
            throw new InvalidOperationException("Failed to parse language filter used for literal ordering", errors);
        }
    }

    /**
     * Depth-first walk over the selection tree. A failure in one selection is recorded and the
     * walk still continues into its children.
     */
    private void createOrderSelections(Selectable selectable, List<GraphQLError> errors) {
        if (selectable.getArguments().getOrder().isPresent()) {
            try {
                processSelection(selectable);
            } catch (InvalidOperationException ioe) {
                errors.addAll(ioe.getErrors());
            }
        }
        selectable.getSelections().forEach(subSelection -> createOrderSelections(subSelection, errors));
    }

    /**
     * Rewrites this selection's literal order first. Then it walks the order's object reference
     * chain, reusing or creating a child selection per step, until it reaches the lang-string
     * property where the per-language selections are added.
     */
    private void processSelection(Selectable selectable) {
        Order literalOrderBy = normalizeLiteralOrderBy(selectable);
        if (literalOrderBy == null) {
            return;
        }

        Selectable currentParentSelection = selectable;
        for (String node : literalOrderBy.getObjectReferenceChain()) {
            currentParentSelection = handleReferenceNode(literalOrderBy, currentParentSelection, node);

            // Terminate when we reach a leaf node
            if (currentParentSelection == null) {
                return;
            }
        }
    }

    /**
     * Returns the selection for the next chain step, or null to stop the walk when the step is not
     * a property of the parent type. A scalar step returns the parent itself, because nothing can
     * be selected below a scalar.
     */
    private Selectable handleReferenceNode(Order literalOrderBy, Selectable parentSelection, String node) {
        Optional<PropertyShape> property = getProperty(parentSelection.getDefinedInType(), node);
        if (!property.isPresent()) {
            // Stop discovering further dependencies, cause we have already seen that an invalid query is present
            return null;
        }

        PropertyShape propertyShape = property.get();
        // Scalar property which is also lang string supported. If we hit this code path we are on the last
        // element of the reference chain
        if (propertyShape.isScalarType()) {
            if (propertyShape.getScalarType().isLangStringSupported()) {
                addLiteralSpecificOrderSelections(literalOrderBy, parentSelection, node);
            }
            return parentSelection;
        }

        // Consider the case when the user is using the same property for filtering. In case the selection
        // already exists use that selection. If this is part of a fragment ignore the selection and create new one
        return parentSelection.getSelections().stream()
                .filter(Selectable.byName(node))
                .filter(selection -> !selection.isInFragment())
                .findFirst()
                .orElseGet(selectionBuilder.addSelection(node, propertyShape.getRange(), parentSelection));
    }

    /**
     * Creates simple filtered selection per specified inclusion language filter. For example:
     * orderBy: nameEn, with lang filter is where: {nameEn: {lang: "en^;bg^;en~;bg~"}}
     * Following selections will be created
     *
     * <pre>
     * {@code
     * query:
     * {
     *     nameEn_en: nameEn (lang: "en^;en~") {
     *          value: value_en
     *          }
     *     nameEn_bg: nameEn (lang: "bg^;bg~") {
     *          value: value_bg
     *          }
     * }
     * }
     * </pre>
     */
    private void addLiteralSpecificOrderSelections(Order literalOrderBy, Selectable currentParentSelection, String node) {
        // The first selection is created before parsing because the parser uses its name,
        // arguments and variables as context. Later language groups get fresh selections inside
        // the loop.
        Selection selection = selectionBuilder.addSelection(node, currentParentSelection.getType(), currentParentSelection).get();
        LangFilter filter = parseLangFilter(literalOrderBy.getRawValue(), selection);

        // Each copy of the property gets its own value child, which carries the alias and the sort
        // direction.
        Selection valueSelection = selectionBuilder.addSelection("value", "Literal", selection).get();

        // Group tokens per language. Rule for grouping tokens is the following:
        // 1. if a taken is about a specific language then group it by that language.
        // 2. if a token is about no specific language (i.e ~,NONE), then it's a match about any language (other)
        List<LangFilter> filterLanguages = splitPerLang(filter, selection);

        // Create the selections
        Iterator<LangFilter> it = filterLanguages.iterator();
        while (it.hasNext()) {
            LangFilter langFilter = it.next();
            // Example: group [en^, en~] gives suffix en, so the aliases are nameEn_en and
            // value_en. These must match the names built by splitOrder, whose orders point at
            // them.
            String langSuffix = getLangSuffix(langFilter.getTokens());

            selection.getArguments().setLangFilter(langFilter);
            selection.setAlias(selection.getName() + '_' + langSuffix);

            valueSelection.setAlias("value_" + langSuffix);
            valueSelection.getArguments().setOrderDirection(literalOrderBy.isAscending());

            // Consumed groups are removed, so hasNext below tells whether another selection pair
            // is needed.
            it.remove();

            // Avoid creating redundant selection, when the code should exit the loop
            if (it.hasNext()) {
                selection = selectionBuilder.addSelection(node, currentParentSelection.getType(), currentParentSelection).get();
                valueSelection = selectionBuilder.addSelection("value", "Literal", selection).get();
            }
        }
    }

    /**
     * Gets the first language defined as inclusion filter. If filter like ~,NONE is matched it will choose the
     * {@link #UNKNOWN_LANG} as inclusion language.
     */
    private static String getLangSuffix(Collection<Token> tokens) {
        // Example: tokens [bg-BG^, bg-BG~] give bg_BG. Tokens that carry no language give other.
        return tokens.stream()
                .map(Token::getLanguage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(UNKNOWN_LANG)
                // Following change is required as in GraphQL '-' symbol is not allowed in selection aliases, while
                // '_' symbol is allowed. Thus GraphQL parser will fail to parse "value_bg-BG" while "value_bg_BG" is
                // a valid name
                .replace("-", "_");
    }

    /**
     * Groups come out in the order of each language's first inclusion token. Exclusion tokens
     * travel with their language's group. A language with only exclusion tokens never gets a
     * group. Example: en^;bg^;en~;bg~ gives [en^, en~] then [bg^, bg~].
     */
    private List<LangFilter> splitPerLang(LangFilter filter, Selectable parent) {
        // Groups tokens per specified language
        Map<String, List<Token>> groupByLang = filter.getTokens()
                .stream()
                .collect(Collectors.groupingBy(token -> token.getLanguage().orElse(UNKNOWN_LANG)));

        // Removing a group from the map makes later inclusion tokens of the same language map to
        // null, which is filtered out, so each language yields exactly one filter.
        return filter.getTokens()
                .stream()
                .filter(Token::isInclusion)
                .map(token -> groupByLang.remove(token.getLanguage().orElse(UNKNOWN_LANG)))
                .filter(Objects::nonNull)
                .map(tokens -> {
                    // Transforms list of tokens to a filter string and then parses it. For example:
                    // [{"language": "en", "type": "INCLUSIVE"}, {"language": "en", "type": "EXCLUSIVE"}] =>
                    // "en~;en^"
                    // A positive language match is required, so a group made only of exclusions is rejected
                    String subToken = Token.toString(tokens);
                    if (tokens.stream().allMatch(Token::isExclusion)) {
                        throw new IllegalArgumentException(ErrorMessages.get("query.langString.positiveMatchIsRequired", subToken));
                    }
                    return parseLangFilter(subToken, parent);
                })
                .collect(Collectors.toList());
    }

    /**
     * Merges the specified language filter in the existing filter from where clause (if there's any)
     */
    private LangFilter parseLangFilter(String filterValue, Selectable selectable) {
        // The filter is parsed against the Literal shape using the selection's own arguments and
        // variables. The accept-language from those variables is applied before parsing.
        Shape literalShape = somlSchema.getObjects().get("Literal");
        ArgumentParserContext parserContext = new ArgumentParserContext(selectable.getName(), OperationType.UPDATE, literalShape, selectable.getArguments(),
                argumentConverter, selectable.getVariables());

        String updatedFilter = LangFilter.prepareForLanguageOrdering(filterValue, selectable.getVariables().getAcceptLanguage());
        LangFilter langFilter = parserLangFilter(updatedFilter, LangFilter::parseForOrderByLiteral, selectable.getLocation());

        // Converts the language filter to valid expression value which will be used for query execution.
        Map<String, Object> map = new HashMap<>();
        map.put("lang", langFilter);
        // Wrapping the filter as {lang: filter} lets the converter turn it into an expression the
        // same way a where argument is converted.
        ExpressionValue<?> expression = (ExpressionValue<?>) argumentConverter.convert("where", map, parserContext);
        langFilter.setExpression(expression);
        return langFilter;
    }

    /**
     * Rewrite orderStatement to use 'value' field which can be used for further order if needed. Following
     * is performed:
     * <ol>
     * <li>Retrieve the order for the tree</li>
     * <li>Find the order for the literal property (i.e order: nameEn {lang: "en~"}</li>
     * <li><strong>orderPath[] is empty</strong> :
     *  <ol>
     *      <li>Remove that order and create new order with the following propertyName: nameEn and objectPath ['name']</li>
     *      <li>Split the above order into several orders based on the provided preference language</li>
     *  </ol>
     * </li>
     * <li><strong>Use orderPath from the found order. Modify the order to use 'value' property.
     * i.e <pre>order nameEn {size: 10}, type: Person => order: nameEn {size: 10, objectPath: [nameEn]}</pre></strong>
     * <li>Rewrite the old property filer to use origin field instead</li>
     * </ol>
     */
    private Order normalizeLiteralOrderBy(Selectable selectable) {
        // The order list is changed in place: split orders are inserted and the originals removed.
        // The empty fallback list is never changed, because an empty list returns at once.
        List<Order> orders = selectable.getArguments().getOrder().orElse(Collections.emptyList());

        if (orders.isEmpty()) {
            return null;
        }

        Order literalOrder = findLiteralPropertyOrder(selectable, orders);
        if (literalOrder == null) {
            return null;
        }

        List<String> literalOrderPath = literalOrder.getOrderPath();
        // An order on the literal property itself is parsed as a plain filter. An order reached
        // through a path uses the order-by-literal parser.
        Function<String, LangFilter> langParser = literalOrderPath.isEmpty() ? LangFilter::parse : LangFilter::parseForOrderByLiteral;

        // A dir entry in the same list overrides the literal order's own direction.
        Optional<Order> direction = orders.stream()
                .filter(order -> "dir".equals(order.getProperty()))
                .findFirst();

        boolean isAscending = direction.map(Order::isAscending)
                .orElseGet(literalOrder::isAscending);

        // The preference is checked before the order list is touched, so an invalid filter leaves
        // the orders unchanged.
        String preferenceLang = getLangPreference(selectable, literalOrder);
        // Ensure the provided language filter by the user is valid for literal ordering
        validateLanguageFilter(preferenceLang, langParser, selectable.getLocation());

        // Index of the original literal property order, so we can substitute it with our new orderings
        int literalOrderIndex = orders.indexOf(literalOrder);

        Order updatedLiteralOrder;
        if (direction.isPresent()) {
            Order dir = direction.get();
            // Simplify the literal order. And set the direction to the direction which is provided by order.dir field.
            updatedLiteralOrder = new Order(literalOrder.getObjectReferenceChain(), "value", isAscending, preferenceLang);
            // The split orders are inserted at the literal order's index, which pushes it right.
            // Removing it below gives them its priority.
            orders.addAll(literalOrderIndex, splitOrder(updatedLiteralOrder, langParser, selectable));

            // The dir entry is dropped because its direction is now carried by the new orders.
            orders.remove(dir);
        } else {
            // The reference path depends on whether a property is multivalued or not. In case the property is
            // multivalued we use the whole original objectReferencePath, otherwise we use the orderPath which has all
            // valid lang values resolved out.
            List<String> propertyPath = resolveParentReferenceChain(selectable, literalOrder);

            updatedLiteralOrder = new Order(propertyPath, "value", isAscending, preferenceLang);
            orders.addAll(literalOrderIndex, splitOrder(updatedLiteralOrder, langParser, selectable));
        }

        // Remove original order => The original priority for this order is respected by maintaining its index in the order list
        orders.remove(literalOrder);

        // The caller walks this order's reference chain to build the matching selections.
        return updatedLiteralOrder;
    }

    /**
     * Example: order path [broader, prefLabel, lang] gives prefLabel. An empty path uses the
     * selection's own name. "name" is always treated as single-valued. A path made only of lang,
     * or an unknown property, throws IllegalArgumentException.
     */
    private List<String> resolveParentReferenceChain(Selectable selectable, Order literalOrder) {
        List<String> literalOrderPath = literalOrder.getOrderPath();
        String propertyName;
        if (literalOrderPath.isEmpty()) {
            propertyName = selectable.getName();
        } else {
            propertyName = literalOrderPath.stream()
                    .filter(Predicate.isEqual("lang").negate())
                    .reduce((prev, next) -> next)
                    .orElseThrow(IllegalArgumentException::new);
        }
        boolean multiValueProperty = false;
        if (!"name".equals(propertyName)) {
            multiValueProperty = getProperty(selectable.getDefinedInType(), propertyName)
                    .map(PropertyShape::isMultivalued)
                    .orElseThrow(IllegalArgumentException::new);
        }

        return multiValueProperty ?
                literalOrder.getObjectReferenceChain() // For multiValueProperty return only the property itself. The multiple values will be handled by order selection generator
                : // use orderPath
                literalOrderPath;
    }

    private void validateLanguageFilter(String preferenceLang, Function<String, LangFilter> langParser, SourceLocation location) {
        // A null preference means none was found, so there is nothing to validate.
        if (preferenceLang != null) {
            parserLangFilter(preferenceLang, langParser, location);
        }
    }

    /**
     * Each language group becomes its own order, in first-inclusion order as in splitPerLang.
     * Example: chain [nameEn], property value and filter en^;bg^ give [nameEn_en] value_en en^ and
     * [nameEn_bg] value_bg bg^.
     */
    private Collection<Order> splitOrder(Order order, Function<String, LangFilter> langParser, Selectable selectable) {
        String rawValue = order.getRawValue();

        // Happens when the original order used is : order: {dir: 'asc'}. As user has specified no exact
        // lang value, there's no need to split the order based on provided languages. The order value can be used as is
        if (order.getOrderPath().stream().allMatch(Predicate.isEqual("value"))) {
            // An empty order path also passes allMatch, so that order is returned unsplit as well.
            return Collections.singletonList(order);
        }
        LangFilter filter = parserLangFilter(rawValue, langParser, selectable.getLocation());

        // Group tokens per specified language
        Map<String, List<Token>> groupByLang = filter.getTokens()
                .stream()
                .collect(Collectors.groupingBy(token -> token.getLanguage().orElse(UNKNOWN_LANG)));

        return filter.getTokens()
                .stream()
                .filter(Token::isInclusion)
                .map(token -> groupByLang.remove(token.getLanguage().orElse(UNKNOWN_LANG)))
                .filter(Objects::nonNull)
                .map(
                        tokens -> {
                            // Transforms list of tokens to a filter string and then parses it. For example:
                            // [{"language": "en", "type": "INCLUSIVE"}, {"language": "en", "type": "EXCLUSIVE"}] =>
                            // "en~;en^"
                            String subToken = Token.toString(tokens);
                            String langSuffix = getLangSuffix(tokens);
                            return new Order(appendLangToLastElement(order, langSuffix), order.getProperty() + '_' + langSuffix, order.isAscending(), subToken);
                        }
                )
                .collect(Collectors.toList());
    }

    /**
     * Turns a parse failure into a validation error at the selection's location. When no location
     * is known, the error carries none.
     */
    private LangFilter parserLangFilter(String rawValue, Function<String, LangFilter> langParser, SourceLocation location) {
        try {
            return langParser.apply(rawValue);
        } catch (IllegalArgumentException iae) {
            graphql.language.SourceLocation sourceLocation = null;
            // In case we cannot retrieve the source location from the previous operation , then there's no
            // location at all
            if (location != null) {
                sourceLocation = new graphql.language.SourceLocation(location.getLine(),
                        location.getColumn());
            }
            throw new InvalidOperationException("", Collections.singletonList(new SimpleGraphQlError(iae.getMessage(), sourceLocation == null ? null : Collections.singletonList(sourceLocation), ErrorType.ValidationError)));
        }
    }

    /**
     * Example: [broader, prefLabel] with en gives [broader, prefLabel_en]. An empty chain is
     * returned as the same list.
     */
    private List<String> appendLangToLastElement(Order order, String lang) {
        List<String> referenceChain = order.getObjectReferenceChain();
        if (referenceChain.isEmpty()) {
            return referenceChain;
        }
        String lastNode = referenceChain.get(referenceChain.size() - 1);
        LinkedList<String> references = new LinkedList<>(referenceChain.subList(0, referenceChain.size() - 1));
        references.add(lastNode + '_' + lang);
        return references;
    }

    /**
     * A null property marks the order built from a lone dir. That order takes the nearest lang
     * argument up the tree and falls back to the schema. A lang order uses its raw value
     * unsanitized. Any other order uses the schema preference. In the first and last case, ANY
     * tokens are stripped.
     */
    private String getLangPreference(Selectable selectable, Order literalOrder) {
        String preferenceLang;
        if (literalOrder.getProperty() == null) {
            preferenceLang = sanitizeOrderLang(resolveLangPreferenceFilter(selectable)
                    .orElseGet(() -> getSchemaLangPreference(selectable)));
        } else if ("lang".equals(literalOrder.getProperty())) {
            preferenceLang = literalOrder.getRawValue();
        } else {
            preferenceLang = sanitizeOrderLang(getSchemaLangPreference(selectable));
        }

        return LangFilter.prepareForLanguageOrdering(preferenceLang, selectable.getVariables().getAcceptLanguage());
    }

    /**
     * Sanitizes the order by language filter. Removed any tokens of type ANY
     *
     * @param preferenceLang original preferred language filter for ordering
     * @return sanitized lang filter
     */
    private String sanitizeOrderLang(String preferenceLang) {
        // Null passes through, meaning no preference.
        if (preferenceLang == null) {
            return null;
        }

        LangFilter filter = LangFilter.parse(preferenceLang);
        List<Token> tokens = filter.getTokens()
                .stream()
                .filter(token -> token.getType() != LangFilter.TokenType.ANY)
                .collect(Collectors.toList());

        return Token.toString(tokens);
    }

    private String getSchemaLangPreference(Selectable selectable) {
        // If the schema operation itself is an operation, we need to determine its preference language by traversing the
        // schema in order to detect the preference language
        if (selectable instanceof Operation) {
            Optional<List<Order>> orders = selectable.getArguments().getOrder();
            if (!orders.isPresent()) {
                return null;
            }

            // find the order, which specifies language on which this operation should be ordered
            Order propertyOrder = findLiteralPropertyOrder(selectable, orders.get());
            assert propertyOrder != null : "The literal property order should not be null as we already resolve it";

            // Traverse the order statement's propertyReference to detect its preference language
            Shape current = selectable.getDefinedInType();
            // The first lang-string literal on the path decides the result. It returns that
            // property's configured fetch pattern, or the default when the config is missing or
            // the pattern is blank. Object steps move to the range shape, and other scalars are
            // skipped. An unknown step throws IllegalStateException.
            for (String property : propertyOrder.getOrderPath()) {
                String defaultPattern = getDefaultPatternForProperty(property);

                PropertyShape propertyShape = getProperty(current, property).orElseThrow(IllegalStateException::new);

                if (propertyShape.isScalarType()) {
                    if (propertyShape.isLiteral() && propertyShape.getScalarType().isLangStringSupported()) {
                        if (propertyShape.getLangConfig() != null) {
                            return Objects.toString(StringUtils.trimToNull(propertyShape.getLangConfig().getFetch()), defaultPattern);
                        } else {
                            return defaultPattern;
                        }
                    }
                } else {
                    current = somlSchema.getObjects().get(propertyShape.getRange());
                }
            }
        }

        // Otherwise the selection's own property fetch pattern is used, or null when the property
        // has no language configuration.
        return selectable
                // The operation on the last property
                .getProperty()
                // And its language configuration
                .map(PropertyShape::getLangConfig)

                .map(LangConfig::getFetch)
                .orElse(null);
    }

    private String getDefaultPatternForProperty(String property) {
        // For names we should always fall back to EN, and prefer NONE if there's no EN available
        // For other literal properties prefer any language first, and NONE after that
        return "name".equals(property) ? "en~,NONE,~" : "~,NONE";
    }

    /**
     * Priority order: a literal order with an empty path, then one whose property is lang, then
     * the rest. A dir order is kept only when it is the sole literal order. In that case a literal
     * order with a null property is inserted before it, which changes the caller's list.
     */
    private Order findLiteralPropertyOrder(Selectable selectable, List<Order> orders) {
        List<Order> literalOrders = orders.stream()
                .filter(isLiteralOrderProperty(selectable))
                .collect(Collectors.toList());

        if (literalOrders.isEmpty()) {
            return null;
        }

        Optional<Order> orderedLiteralProperty = literalOrders.stream()
                .filter(order -> order.getOrderPath().isEmpty())
                .findFirst();

        if (orderedLiteralProperty.isPresent()) {
            return orderedLiteralProperty.get();
        }

        Optional<Order> lang = literalOrders.stream()
                .filter(order -> "lang".equals(order.getProperty()))
                .findFirst();

        if (lang.isPresent()) {
            return lang.get();
        }

        Optional<Order> direction = literalOrders.stream()
                .filter(order -> "dir".equals(order.getProperty()))
                .findFirst();

        if (direction.isPresent()) {
            Order dirOrder = direction.get();
            if (literalOrders.size() == 1) {
                ArrayList<String> referenceChain = new ArrayList<>(dirOrder.getObjectReferenceChain());
                Order newLiteralOrder = new Order(referenceChain, null, dirOrder.isAscending(), null);
                // Preserve the original priority of order selection by adding the newly generated order at
                // the position of the original direction order. In this case as we will add empty property
                // to the generated order,we will be generating the default language order as well
                orders.add(orders.indexOf(dirOrder), newLiteralOrder);
                return newLiteralOrder;
            } else {
                literalOrders.remove(dirOrder);
            }
        }

        return literalOrders.get(0);
    }

    private Predicate<Order> isLiteralOrderProperty(Selectable selectable) {
        // When the selection is itself a lang-string literal, only orders on the selection itself
        // count.
        if (isLiteralProperty(selectable)) {
            return order -> order.getOrderPath().isEmpty();
        }
        // Otherwise search the path for a literal property
        return order -> isOrderPathPointingToLiteralProperty(order, selectable.getDefinedInType());
    }

    private boolean isOrderPathPointingToLiteralProperty(Order order, Shape containedIn) {
        // The first scalar on the path decides the result. A step that is not a property of the
        // current shape ends the walk with false.
        Shape current = containedIn;
        for (String pathNode : order.getOrderPath()) {
            Optional<PropertyShape> propertyShape = getProperty(current, pathNode);
            if (!propertyShape.isPresent()) {
                break;
            }

            PropertyShape property = propertyShape.get();
            if (property.isScalarType()) {
                return property.getScalarType().isLangStringSupported();
            }

            current = somlSchema.getObjects().get(property.getRange());
        }
        return false;
    }

    private Optional<PropertyShape> getProperty(Shape currentType, String propertyName) {
        // "name" resolves to the property the shape names through getName, when it has one. Other
        // names are looked up by short IRI through the schema prefixes.
        if ("name".equals(propertyName) && currentType.getName() != null) {
            return currentType.getProperty(currentType.getName());
        } else {
            return currentType.getProperty(somlSchema.getPrefixes().nameToShortIri(propertyName));
        }
    }

    private Optional<String> resolveLangPreferenceFilter(Selectable selectable) {
        // The nearest lang argument wins, searching from this selection up to the root.
        Object langFilterPreference = selectable.getArguments().get("lang");
        if (langFilterPreference != null) {
            return Optional.of(langFilterPreference.toString());
        }
        if (selectable.getParent() != null) {
            return resolveLangPreferenceFilter(selectable.getParent());
        }

        return Optional.empty();
    }

    private boolean isLiteralProperty(Selectable current) {
        return current.getProperty()
            .filter(PropertyShape::isScalarType)
            .filter(propertyShape -> propertyShape.getScalarType().isLangStringSupported())
            .isPresent();
    }
}
