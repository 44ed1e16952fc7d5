/*
 * Checks language tag validation and the LangFilter pattern language. Patterns are parsed into
 * tokens for fetching, filtering or validation. A validation filter routes each (id, tag) pair to
 * a not-allowed or an excluded callback and can report repeated tags. Parsed patterns round-trip
 * through toString. The USER keyword is expanded from a weighted user language list.
 */
package com.zenvatra.models.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class LangFilterTest {

    @Test
    void languageTagsAreCheckedAgainstTheRegistry() {
        // Tags made of registered language, script, region or variant subtags pass, and the
        // private-use code qaa is also accepted.
        assertTrue(LangValidator.isValidLanguageTag("en"));
        assertTrue(LangValidator.isValidLanguageTag("en-GB"));
        assertTrue(LangValidator.isValidLanguageTag("zh-Hant-TW"));
        assertTrue(LangValidator.isValidLanguageTag("de-CH-1996"));
        assertTrue(LangValidator.isValidLanguageTag("qaa"));
        // An unregistered region or subtag, a pattern keyword like ALL, and the empty string all
        // fail.
        assertFalse(LangValidator.isValidLanguageTag("xx-ZZZ"));
        assertFalse(LangValidator.isValidLanguageTag("en-JJ"));
        assertFalse(LangValidator.isValidLanguageTag("ALL"));
        assertFalse(LangValidator.isValidLanguageTag(""));
    }

    @Test
    void validatorReportsExcludedAndNotAllowedLanguages() {
        List<String> excluded = new ArrayList<>();
        List<String> notAllowed = new ArrayList<>();
        // The second argument receives tags that no token allows, and the third receives tags that
        // an exclusion token matches. Tracing the pairs: en-US starts with en but is excluded by
        // -en-US, de matches nothing, and en-GB and en pass through en~.
        LangFilter.parseForValidation("en~,-en-US").validate(
                Arrays.asList(Pair.of("a", "en-US"), Pair.of("b", "de"), Pair.of("c", "en-GB"), Pair.of("d", "en")),
                pair -> notAllowed.add(pair.getRight()), pair -> excluded.add(pair.getRight()));

        assertEquals(Arrays.asList("en-US"), excluded);
        assertEquals(Arrays.asList("de"), notAllowed);
    }

    @Test
    void validationPatternRules() {
        List<String> notAllowed = new ArrayList<>();
        // NONE lets the empty tag through, and FR passes ALL(fr,de), so tag matching ignores case.
        // The excluded callback never fires, since no exclusion token is present.
        LangFilter.parseForValidation("NONE,ALL(fr,de)").validate(
                Arrays.asList(Pair.of("a", ""), Pair.of("b", "FR"), Pair.of("c", "~"), Pair.of("d", "en")),
                pair -> notAllowed.add(pair.getRight()), pair -> notAllowed.add("excluded " + pair.getRight()));
        assertEquals(Arrays.asList("~", "en"), notAllowed);

        // A blank pattern gives the shared ALWAYS_VALID instance instead of a new filter.
        assertSame(LangValidator.ALWAYS_VALID, LangFilter.parseForValidation(" "));
        // The validation parser rejects ANY, a pattern made only of an exclusion, and an exclusion
        // of UNIQ.
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForValidation("en,ANY"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForValidation("-en"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForValidation("en,-UNIQ"));
        // validateUniqueness returns every pair whose tag occurs more than once: both en pairs (a
        // and c), but not b.
        assertEquals(Arrays.asList(Pair.of("a", "en"), Pair.of("c", "en")), LangFilter.parseForValidation("~,UNIQ")
                .validateUniqueness(Arrays.asList(Pair.of("a", "en"), Pair.of("b", "de"), Pair.of("c", "en"))));
    }

    @Test
    void patternsParseIntoTokens() {
        // Commas and semicolons both separate tokens, and spaces around them are dropped.
        LangFilter filter = LangFilter.parseForFetching("en~; -en-US ,NONE,~,ANY,bg^");
        // The ^ suffix still yields EXACT_MATCH for bg, and the leading minus keeps EXACT_MATCH
        // but marks the token as an exclusion.
        assertEquals(Arrays.asList(LangFilter.TokenType.START_WITH, LangFilter.TokenType.EXACT_MATCH, LangFilter.TokenType.NO_LANG,
                        LangFilter.TokenType.ANY_LANG, LangFilter.TokenType.ANY, LangFilter.TokenType.EXACT_MATCH),
                filter.getTokens().stream().map(LangFilter.Token::getType).collect(Collectors.toList()));
        // Keyword tokens carry their type name as identifier, while language tokens carry the bare
        // tag.
        assertEquals(Arrays.asList("en", "en-US", "NO_LANG", "ANY_LANG", "ANY", "bg"),
                filter.getTokens().stream().map(LangFilter.Token::getIdentifier).collect(Collectors.toList()));
        assertTrue(filter.getTokens().get(1).isExclusion());
        // NONE has no language, so getLanguage is empty.
        assertEquals(Optional.empty(), filter.getTokens().get(2).getLanguage());
        // toString rebuilds the pattern with commas only and without the ^ marker, and parsing
        // that text again gives equal tokens.
        assertEquals("en~,-en-US,NONE,~,ANY,bg", filter.toString());
        assertEquals(filter.getTokens(), LangFilter.parse(filter.toString()).getTokens());
        // A fetching filter with these tokens is neither fetch-all nor in filter mode, while
        // parseForFilter("ALL") is both.
        assertFalse(filter.isFetchAll() || filter.isInFilterMode());
        assertTrue(LangFilter.parseForFilter("ALL").isInFilterMode() && LangFilter.parseForFilter("ALL").isFetchAll());

        // ALL(...) parses into one TokenGroup holding its inner tokens, and its toString drops the
        // spaces.
        LangFilter.TokenGroup group = (LangFilter.TokenGroup) LangFilter.parse("ALL(en, NONE)").getTokens().get(0);
        assertEquals("ALL(en,NONE)", group.toString());
        assertEquals(2, group.getTokens().size());

        // Parsing fails on an underscore in a tag, on UNIQ when fetching, on a prefix token inside
        // a group, and on a parenthesis without its partner.
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForFetching("en_GB"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForFetching("UNIQ"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parse("ALL(en~)"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForFetching("en),de"));
        assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForFetching("en,ALL(de"));

        // USER is replaced by the user's tags in lower case, and NONE is kept after them.
        assertEquals("bg-bg,en,NONE", LangFilter.applyUserLanguages("USER,NONE", "bg-BG,en;q=0.5"));
        // by weight, without the equivalent ranges the JDK adds (de-DD for de-DE)
        assertEquals("fr,de-de", LangFilter.applyUserLanguages("USER", "de-DE;q=0.8,fr;q=0.9"));
        // With no user languages, USER is dropped and only NONE remains.
        assertEquals("NONE", LangFilter.applyUserLanguages("USER;NONE", null));
        // A null pattern gives null, whatever the language.
        assertEquals(null, LangFilter.prepareForLanguageOrdering(null, "en"));
    }
}
