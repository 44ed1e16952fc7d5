/*
 * Checks the language-tagged values of literal properties during create and update mutations, and
 * records problems in the ErrorReporting instead of throwing. Both paths fill in the property's
 * implicit language and flag missing required tags, malformed tags, and tags the property's
 * language config does not allow or excludes. Create also reports duplicate languages. Update
 * first picks the map items out of "value", defaults single-valued properties to replace, and
 * parses a nested "where" against the Literal shape. Value maps are changed in place.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.LangConfig;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.LangValidator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class LiteralValueHandler {

    private final ArgumentParserContext parserContext;
    /**
     * The schema's "Literal" object shape, used as the target type when parsing a nested "where"
     * filter.
     */
    private final Shape literalShape;

    LiteralValueHandler(SomlSchema schema, ArgumentParserContext parserContext) {
        this.parserContext = parserContext;
        this.literalShape = schema.getObjects().get("Literal");
    }

    List<Map<String, Object>> addLangValueSupportDuringCreate(List<Map<String, Object>> values, PropertyShape propertyShape,
                                                              ErrorReporting errorReporting) {
        if (!propertyShape.isLiteral()) {
            return values;
        }

        validateLanguages(propertyShape, errorReporting, values);
        validateUniqueness(propertyShape, errorReporting, values);

        return values;
    }

    Map<String, Object> addLangValueSupportDuringUpdate(Map<String, Object> value, PropertyShape propertyShape,
                                                               ErrorReporting errorReporting) {
        if (!propertyShape.isLiteral()) {
            return value;
        }
        Object values = value.get("value");
        if (values == null) {
            return value;
        }
        if (!propertyShape.isMultivalued()) {
            // A single-valued literal update replaces the stored value unless the caller set
            // "replace" explicitly.
            value.putIfAbsent("replace", Boolean.TRUE);
        }
        Stream<Object> objectStream;
        if (values instanceof Collection) {
            objectStream = ((Collection<Object>) values).stream();
        } else {
            objectStream = Stream.of(values);
        }
        // Only map items are validated; plain values such as a bare string pass through untouched.
        List<Map<String, Object>> langValues = objectStream.filter(Map.class::isInstance)
                .map(item -> (Map<String, Object>) item)
                .collect(Collectors.toList());

        // With no map items, any "where" entry is also left unparsed.
        if (langValues.isEmpty()) {
            return value;
        }
        validateLanguages(propertyShape, errorReporting, langValues);
        // computeIfPresent leaves the map alone when there is no "where" key, and would remove the
        // key if parsing returned null.
        value.computeIfPresent("where", (key, where) -> parseSubFilter(where));

        return value;
    }

    private Object parseSubFilter(Object where) {
        return parserContext.parseNestedArgument(literalShape, "where", where);
    }

    private void validateLanguages(PropertyShape propertyShape, ErrorReporting reporting,
                                   List<Map<String, Object>> langValues) {
        LangConfig langConfig = propertyShape.getLangConfig();
        if (langConfig != null && StringUtils.isNotBlank(langConfig.getImplicit())) {
            String implicitValue = langConfig.getEffectiveImplicit();
            for (Map<String, Object> langValue : langValues) {
                // putIfAbsent also fills a "lang" key that is mapped to null.
                langValue.putIfAbsent("lang", implicitValue);
            }
        }

        // Each map becomes a (value, lang) pair; a missing lang becomes "" and a missing value
        // becomes the text "null".
        List<Pair<String, String>> valueLangPairs = valuesToPairs(langValues);
        String property = reporting.getProperty();
        if (propertyShape.getScalarType().isLangStringExclusive()) {
            // For scalar types marked lang-string exclusive, each value whose lang is empty gets
            // its own missingRequiredLang error.
            valueLangPairs.stream().filter(pair -> pair.getRight().isEmpty())
                    .forEach(pair -> reporting.addErrorMessage(
                            "mutation.langs.missingRequiredLang", property));
        }

        // Blank tags are skipped here; each non-blank tag that fails the language-tag check gets
        // its own invalidLang error.
        valueLangPairs.stream().filter(pair -> StringUtils.isNotBlank(pair.getRight()))
                .filter(pair -> !LangValidator.isValidLanguageTag(pair.getRight()))
                .forEach(pair -> reporting.addErrorMessage(
                        "mutation.langs.invalidLang", property, pair.getRight()));

        if (langConfig != null) {
            Consumer<Pair<String, String>> notAllowedConsumer = createValidationResultConsumer(
                    "mutation.langs.notAllowed", reporting, langConfig);

            Consumer<Pair<String, String>> excludedConsumer = createValidationResultConsumer(
                    "mutation.langs.excluded", reporting, langConfig);

            langConfig.getValidator().validate(valueLangPairs, notAllowedConsumer, excludedConsumer);
        }
    }

    private static Consumer<Pair<String, String>> createValidationResultConsumer(
            String message, ErrorReporting reporting, LangConfig langConfig) {
        // The message arguments are the property name, the offending language and the config's
        // validate setting.
        return invalidValueLangPair -> reporting.addErrorMessage(
                message, reporting.getProperty(), invalidValueLangPair.getRight(), langConfig.getValidate());
    }

    private List<Pair<String, String>> valuesToPairs(List<Map<String, Object>> langValues) {
        return langValues.stream().map(literalToPairFunction()).collect(Collectors.toList());
    }

    private static Function<Map<String, Object>, Pair<String, String>> literalToPairFunction() {
        return map -> Pair.of(Objects.toString(map.get("value")), Objects.toString(map.get("lang"), ""));
    }

    private void validateUniqueness(PropertyShape property, ErrorReporting reporting, List<Map<String, Object>> values) {
        LangConfig langConfig = property.getLangConfig();
        if (langConfig == null || langConfig.getValidator() == null) {
            return;
        }

        List<Pair<String, String>> valueLangPairs = valuesToPairs(values);
        List<Pair<String, String>> duplicateLangs = langConfig.getValidator().validateUniqueness(valueLangPairs);
        // Duplicates are grouped by language, so if the validator returns three pairs tagged "en",
        // a single notUnique error is added with count 3.
        Map<String, Long> duplicates = duplicateLangs.stream().collect(
                Collectors.groupingBy(Pair::getRight, Collectors.counting()));
        duplicates.forEach((lang, count) -> reporting.addErrorMessage("mutation.langs.notUnique",
                reporting.getProperty(), count, lang, langConfig.getValidate()));
    }
}
