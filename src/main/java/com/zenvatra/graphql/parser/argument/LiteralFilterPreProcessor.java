package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.Shape;
import com.zenvatra.models.query.LangFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites the short forms of "lang" and "value" on the Literal shape into the {TERM: value} form
 * read by the where parser. A "value" scalar becomes {EQ: v} and a collection {IN: [...]}. A
 * "lang" spec, as a LangFilter or as a pattern string, becomes conditions on the language tag:
 * "en,fr" gives {IN: [en, fr]}, "en~" matches "en" and its sub-tags, "NONE" the empty tag, "~" any
 * non-empty tag, and exclusions such as "-de" are AND'ed as negations. ANY and a bare ALL add no
 * restriction; the members of an ALL(...) group count as single tokens.
 */
public class LiteralFilterPreProcessor implements ExpressionPreProcessor {
    private static final String LANG = "lang";
    private static final String VALUE = "value";

    @Override
    public void preProcess(Map<String, Object> filters, Shape parentType) {
        if (!"Literal".equals(parentType.getId())) {
            return;
        }
        Object value = filters.get(VALUE);
        if (value != null && !(value instanceof Map)) {
            filters.put(VALUE, term(value instanceof Collection ? "IN" : "EQ", value));
        }
        Object lang = filters.get(LANG);
        if (lang instanceof String) {
            lang = LangFilter.parseForFilter((String) lang);
        }
        if (lang instanceof LangFilter) {
            filters.put(LANG, toLangConditions((LangFilter) lang));
        }
    }

    private static Map<String, Object> toLangConditions(LangFilter filter) {
        List<String> exactLangs = new ArrayList<>();
        List<Map<String, Object>> inclusions = new ArrayList<>();
        List<Map<String, Object>> conditions = new ArrayList<>();
        boolean unrestricted = false;
        for (LangFilter.Token token : flatten(filter.getTokens())) {
            LangFilter.TokenType type = token.getType();
            if (token.isExclusion()) {
                Map<String, Object> condition = tokenCondition(token);
                if (condition != null) {
                    conditions.add(negate(condition));
                }
            } else if (type == LangFilter.TokenType.ANY || type == LangFilter.TokenType.ALL) {
                unrestricted = true;
            } else if (type == LangFilter.TokenType.EXACT_MATCH) {
                exactLangs.add(token.getLanguage().orElse(""));
            } else {
                Map<String, Object> condition = tokenCondition(token);
                if (condition != null) {
                    inclusions.add(condition);
                }
            }
        }
        if (exactLangs.size() == 1) {
            inclusions.add(0, term("EQ", exactLangs.get(0)));
        } else if (!exactLangs.isEmpty()) {
            inclusions.add(0, term("IN", exactLangs));
        }
        if (!unrestricted && !inclusions.isEmpty()) {
            conditions.add(0, inclusions.size() == 1 ? inclusions.get(0) : term("OR", inclusions));
        }
        if (conditions.size() == 1) {
            return conditions.get(0);
        }
        // No condition leaves an empty map, which is an exists check on the language.
        return conditions.isEmpty() ? new LinkedHashMap<>() : term("AND", conditions);
    }

    /**
     * The condition a single token puts on the language tag, or null for tokens that do not
     * restrict it (ANY, ALL, UNIQ).
     */
    private static Map<String, Object> tokenCondition(LangFilter.Token token) {
        switch (token.getType()) {
            case EXACT_MATCH:
                return term("EQ", token.getLanguage().orElse(""));
            case START_WITH:
                String lang = token.getLanguage().orElse("");
                return term("OR", new ArrayList<>(Arrays.asList(term("EQ", lang), term("STRSTARTS", lang + "-"))));
            case NO_LANG:
                return term("EQ", "");
            case ANY_LANG:
                return term("NEQ", "");
            default:
                return null;
        }
    }

    private static Map<String, Object> negate(Map<String, Object> condition) {
        Object eq = condition.get("EQ");
        if (condition.size() == 1 && eq != null) {
            return term("NEQ", eq);
        }
        Object neq = condition.get("NEQ");
        if (condition.size() == 1 && neq != null) {
            return term("EQ", neq);
        }
        return term("NOT", condition);
    }

    private static List<LangFilter.Token> flatten(List<LangFilter.Token> tokens) {
        List<LangFilter.Token> result = new ArrayList<>();
        for (LangFilter.Token token : tokens) {
            // A bare ALL is a group without members and stays, so that it lifts the restriction.
            if (token instanceof LangFilter.TokenGroup && !((LangFilter.TokenGroup) token).getTokens().isEmpty()) {
                result.addAll(((LangFilter.TokenGroup) token).getTokens());
            } else {
                result.add(token);
            }
        }
        return result;
    }

    private static Map<String, Object> term(String name, Object value) {
        Map<String, Object> term = new LinkedHashMap<>();
        term.put(name, value);
        return term;
    }
}
