/*
 * Turns the "lang" and "value" arguments into query objects and leaves expression building to the
 * parent WhereArgumentParser. A string language pattern first has the request's accept-language
 * applied, then becomes a LangFilter: fetching form for queries, filter form otherwise. The parent
 * builds the filter's expression from a {"lang": filter} map. For the "name" field in queries, the
 * schema's default name languages are merged in and the context is switched to the Literal shape
 * first. Maps and collections are wrapped as {"value": ...} and handed to the parent.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SchemaLangConfig;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.LangFilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LangFilterArgumentParser extends WhereArgumentParser {

    /**
     * Used when the schema has no lang config, so the default-name checks below can still be
     * called.
     */
    private static final SchemaLangConfig EMPTY = new SchemaLangConfig();

    public LangFilterArgumentParser(InputValueConverter valueConverter) {
        super(valueConverter);
    }

    @Override
    public Object parseArgument(Object value, ArgumentParserContext parserContext) {
        if (value instanceof String && isLangFilterApplicable(parserContext)) {
            // Outside Literal, a non-name field returns the raw string pattern unchanged.
            if (!parserContext.getContainingType().getId().equals("Literal") && isNotName(parserContext)) {
                return value;
            }
            String langPattern = LangFilter.applyUserLanguages(value.toString(), parserContext.getVariables().getAcceptLanguage());

            Map<String, Object> map = new HashMap<>();
            LangFilter langFilter;
            if (parserContext.getOperationType() == OperationType.QUERY) {
                langFilter = LangFilter.parseForFetching(langPattern);
                if ("name".equals(parserContext.getFieldName())) {
                    langFilter = appendDefaultNameLangFilters(langFilter, parserContext);
                    // The expression is then built against the Literal shape, looked up from the
                    // schema two levels above the containing type.
                    parserContext = createLiteralParserContext(parserContext);
                }
            } else {
                langFilter = LangFilter.parseForFilter(langPattern);
            }

            map.put("lang", langFilter);
            //create a query for the Literal
            ExpressionValue<?> expression = (ExpressionValue<?>) super.parseArgument(map, parserContext);
            // The filter object that is returned carries the expression built for it.
            langFilter.setExpression(expression);
            return langFilter;
        } else if ((value instanceof Map || value instanceof Collection)) {
            Map<String, Object> map = new HashMap<>();
            map.put("value", value);
            return super.parseArgument(map, parserContext);
        } else {
            // Also reached for a string when isLangFilterApplicable is false, so such a value
            // yields null.
            return null;
        }
    }

    private ArgumentParserContext createLiteralParserContext(ArgumentParserContext parserContext) {
        Shape literalShape = parserContext.getContainingType().getContainedIn()
            .getContainedIn().getObjects().get("Literal");
        return parserContext.changeTypeTo(literalShape);
    }

    private boolean isLangFilterApplicable(ArgumentParserContext parserContext) {
        // we always apply the langFilter for non name fields
        if (isNotName(parserContext)) {
            return true;
        }
        Optional<PropertyShape> propertyShape = parserContext.getPropertyShape();
        // we are on root level, always apply lang filter
        if (!propertyShape.isPresent()) {
            return true;
        }
        // this means we are in the object type (name field) so we check it's containing object
        Shape shape = propertyShape.get().getContainedIn().getContainedIn();
        Optional<PropertyShape> realNameShape = shape.getProperty(shape.getNameIri());
        // if an object does not have real name, do not apply lang filtering.
        return realNameShape.filter(property -> property.getScalarType().isLangStringSupported()).isPresent();
    }

    private boolean isNotName(ArgumentParserContext parserContext) {
        return !parserContext.getFieldName().equals("name");
    }

    /**
     * An "ALL" filter is replaced outright by the schema's default name pattern, or by "ANY" when
     * none is set. Otherwise the user's tokens come first, followed by the default tokens only
     * when a default exists and appending is enabled. ALL tokens are then dropped, repeats are
     * removed keeping first-occurrence order, and the rest are re-parsed from their joined string.
     */
    private LangFilter appendDefaultNameLangFilters(LangFilter filter, ArgumentParserContext parserContext) {
        SchemaLangConfig schemaLangConfig = parserContext.getContainingType().getContainedIn()
                .getContainedIn().getConfig().getLang().orElse(EMPTY);
        if (filter.toString().equals("ALL")) {
            if (schemaLangConfig.hasDefaultNameFetch()) {
                return LangFilter.parseForFetching(schemaLangConfig.getDefaultNameFetch());
            } else {
                return LangFilter.parseForFetching("ANY");
            }
        }
        boolean appendDefaultNamePattern = schemaLangConfig.hasDefaultNameFetch() &&
                schemaLangConfig.isAppendDefaultNameFetch();
        Stream<LangFilter.Token> stream;
        if (appendDefaultNamePattern) {
            stream = Stream.concat(filter.getTokens().stream(), LangFilter.parseForFetching(schemaLangConfig.getDefaultNameFetch())
                    .getTokens().stream());
        } else {
            stream = filter.getTokens().stream();
        }
        List<LangFilter.Token> tokens = stream.filter(
                token -> token.getType() != LangFilter.TokenType.ALL
        ).distinct().collect(Collectors.toList());
        return LangFilter.parseForFetching(LangFilter.Token.toString(tokens));
    }

    /**
     * Registered under two names, so the same instance handles both the "lang" and the "value"
     * argument.
     */
    @Override
    public void register(ArgumentConverter argumentConverter) {
        argumentConverter.registerArgumentParser("lang", this);
        argumentConverter.registerArgumentParser("value", this);
    }
}
