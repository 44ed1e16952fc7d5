package com.zenvatra.models.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A language filter pattern: tokens separated by ',' or ';'. A '-' prefix turns a token into an
 * exclusion. The tokens are:
 * <ul>
 * <li>{@code en}, {@code en-GB} (also written {@code en^}) - exactly that language tag</li>
 * <li>{@code en~} - the tag and its sub-tags (en, en-GB, ...)</li>
 * <li>{@code ~} - any value with a language tag</li>
 * <li>{@code NONE} - a value without a language tag</li>
 * <li>{@code ANY} - any one value</li>
 * <li>{@code ALL} - all values; {@code ALL(en,NONE)} groups exact tags (or NONE) that must all be
 * present</li>
 * <li>{@code UNIQ} - at most one value per language (validation only)</li>
 * <li>{@code USER} - replaced by the languages of the request's Accept-Language header, see
 * {@link #applyUserLanguages(String, String)}</li>
 * </ul>
 * Language tags are matched ignoring case. A bad pattern throws IllegalArgumentException.
 */
public class LangFilter {

    private static final String USER_LANGUAGES = "USER";
    private static final Pattern LANGUAGE_TAG = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    private final List<Token> tokens;
    private final boolean filterMode;
    private ExpressionValue<?> expression;

    private LangFilter(List<Token> tokens, boolean filterMode) {
        this.tokens = tokens;
        this.filterMode = filterMode;
    }

    public static LangFilter parse(String pattern) {
        return new LangFilter(parseTokens(pattern, false), false);
    }

    /**
     * For selecting values: each inclusion is a preference.
     */
    public static LangFilter parseForFetching(String pattern) {
        return new LangFilter(parseTokens(pattern, false), false);
    }

    /**
     * For filtering: all matching values are kept.
     */
    public static LangFilter parseForFilter(String pattern) {
        return new LangFilter(parseTokens(pattern, false), true);
    }

    public static LangFilter parseForOrderByLiteral(String pattern) {
        return new LangFilter(parseTokens(pattern, false), false);
    }

    /**
     * Checks the language pattern of a literal selection that is ordered or paged.
     */
    public static LangFilter parseForLiteralOrder(String pattern) {
        return parseForOrderByLiteral(pattern);
    }

    /**
     * A blank pattern allows everything.
     */
    public static LangValidator parseForValidation(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return LangValidator.ALWAYS_VALID;
        }
        return new LangValidator(parseTokens(pattern, true));
    }

    /**
     * Replaces each {@code USER} token by the languages of the Accept-Language value in order of
     * preference (an exclusion {@code -USER} excludes them all). Without an Accept-Language value
     * the token is dropped. A null pattern gives null.
     */
    public static String applyUserLanguages(String pattern, String acceptLanguage) {
        if (pattern == null) {
            return null;
        }
        List<String> userLanguages = StringUtils.isBlank(acceptLanguage) ? Collections.emptyList() :
                Locale.LanguageRange.parse(acceptLanguage).stream()
                        .map(Locale.LanguageRange::getRange)
                        .filter(range -> !range.equals("*"))
                        // parse() also adds equivalent ranges (de-DE gives de-DD too); only the requested ones stay
                        .filter(range -> Stream.of(acceptLanguage.split(","))
                                .anyMatch(part -> StringUtils.substringBefore(part, ";").trim().equalsIgnoreCase(range)))
                        .collect(Collectors.toList());
        return split(pattern).stream()
                .flatMap(token -> StringUtils.removeStart(token, "-").equals(USER_LANGUAGES) ?
                        userLanguages.stream().map(lang -> token.startsWith("-") ? '-' + lang : lang) : Stream.of(token))
                .collect(Collectors.joining(","));
    }

    /**
     * The same as {@link #applyUserLanguages(String, String)}, for patterns used in ordering.
     */
    public static String prepareForLanguageOrdering(String pattern, String acceptLanguage) {
        return applyUserLanguages(pattern, acceptLanguage);
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public boolean isInFilterMode() {
        return filterMode;
    }

    /**
     * True when an inclusion asks for all values.
     */
    public boolean isFetchAll() {
        return tokens.stream().anyMatch(token -> token.getType() == TokenType.ALL && token.isInclusion());
    }

    public ExpressionValue<?> getExpression() {
        return expression;
    }

    public void setExpression(ExpressionValue<?> expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return Token.toString(tokens);
    }

    private static List<Token> parseTokens(String pattern, boolean validation) {
        List<Token> result = new ArrayList<>();
        for (String text : split(Objects.toString(pattern, ""))) {
            Token token = parseToken(text);
            if (token.getType() == TokenType.UNIQUE && !validation) {
                throw new IllegalArgumentException(String.format("The language filter '%s' is allowed only for validation", text));
            }
            result.add(token);
        }
        return result;
    }

    /**
     * Splits on ',' and ';' outside parentheses, dropping blank parts.
     */
    private static List<String> split(String pattern) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= pattern.length(); i++) {
            char c = i < pattern.length() ? pattern.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0 || depth > 0 && i == pattern.length()) {
                throw new IllegalArgumentException(String.format("Unbalanced parentheses in language filter '%s'", pattern));
            }
            if (depth == 0 && (c == ',' || c == ';')) {
                String part = pattern.substring(start, i).trim();
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts;
    }

    private static Token parseToken(String text) {
        boolean exclusion = text.startsWith("-");
        String value = exclusion ? text.substring(1) : text;
        if (value.startsWith("ALL(") && value.endsWith(")")) {
            List<Token> members = new ArrayList<>();
            for (String memberText : split(value.substring(4, value.length() - 1))) {
                Token member = parseToken(memberText);
                if (member.getType() != TokenType.EXACT_MATCH && member.getType() != TokenType.NO_LANG) {
                    throw new IllegalArgumentException(String.format("Only language tags and NONE can be grouped by ALL, not '%s'", memberText));
                }
                members.add(member);
            }
            return new TokenGroup(exclusion, members);
        }
        switch (value) {
            case "ALL":
                return new TokenGroup(exclusion, Collections.emptyList());
            case "ANY":
                return new Token(TokenType.ANY, exclusion, value, null);
            case "NONE":
                return new Token(TokenType.NO_LANG, exclusion, value, null);
            case "UNIQ":
                return new Token(TokenType.UNIQUE, exclusion, value, null);
            case "~":
                return new Token(TokenType.ANY_LANG, exclusion, value, null);
            default:
                boolean startWith = value.endsWith("~");
                String language = startWith || value.endsWith("^") ? value.substring(0, value.length() - 1) : value;
                if (!LANGUAGE_TAG.matcher(language).matches()) {
                    throw new IllegalArgumentException(String.format("Invalid language filter '%s'", text));
                }
                return startWith ? new Token(TokenType.START_WITH, exclusion, value, language)
                        : new Token(TokenType.EXACT_MATCH, exclusion, language, language);
        }
    }

    public enum TokenType {
        EXACT_MATCH, START_WITH, NO_LANG, ANY_LANG, ALL, UNIQUE, ANY
    }

    /**
     * One token of a pattern. Its value is the token text without the exclusion sign (and without
     * the '^' of an exact tag).
     */
    public static class Token {
        private final TokenType type;
        private final boolean exclusion;
        private final String value;
        private final String language;

        Token(TokenType type, boolean exclusion, String value, String language) {
            this.type = type;
            this.exclusion = exclusion;
            this.value = value;
            this.language = language;
        }

        /**
         * The tokens joined into a pattern that parses back to them.
         */
        public static String toString(Collection<Token> tokens) {
            return tokens.stream().map(Token::toString).collect(Collectors.joining(","));
        }

        public TokenType getType() {
            return type;
        }

        public boolean isInclusion() {
            return !exclusion;
        }

        public boolean isExclusion() {
            return exclusion;
        }

        /**
         * The language tag, or the type name for tokens without one.
         */
        public String getIdentifier() {
            return language != null ? language : type.name();
        }

        public Optional<String> getLanguage() {
            return Optional.ofNullable(language);
        }

        public String getValue() {
            return value;
        }

        /**
         * Removes the languages this token matches.
         */
        public void applyExclusion(Set<String> langs) {
            langs.removeIf(matcher(true));
        }

        /**
         * The languages this token matches; the empty string stands for no language.
         */
        public Stream<String> matchValue(Set<String> langs, boolean ignoreCase) {
            return langs.stream().filter(matcher(ignoreCase));
        }

        Predicate<String> matcher(boolean ignoreCase) {
            String tag = language == null || !ignoreCase ? language : language.toLowerCase(Locale.ROOT);
            return lang -> {
                String current = lang == null || !ignoreCase ? lang : lang.toLowerCase(Locale.ROOT);
                switch (type) {
                    case EXACT_MATCH:
                        return tag.equals(current);
                    case START_WITH:
                        return current != null && (current.equals(tag) || current.startsWith(tag + '-'));
                    case NO_LANG:
                        return StringUtils.isEmpty(current);
                    case ANY_LANG:
                        return StringUtils.isNotEmpty(current);
                    case ANY:
                        return true;
                    default:
                        return false;
                }
            };
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            Token that = (Token) obj;
            return type == that.type && exclusion == that.exclusion && value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, exclusion, value);
        }

        @Override
        public String toString() {
            return (exclusion ? "-" : "") + value;
        }
    }

    /**
     * An ALL token with the tokens it groups. Without grouped tokens it matches every language.
     */
    public static class TokenGroup extends Token {
        private final List<Token> tokens;

        TokenGroup(boolean exclusion, List<Token> tokens) {
            super(TokenType.ALL, exclusion, tokens.isEmpty() ? "ALL" : "ALL(" + Token.toString(tokens) + ')', null);
            this.tokens = tokens;
        }

        public List<Token> getTokens() {
            return tokens;
        }

        @Override
        Predicate<String> matcher(boolean ignoreCase) {
            return tokens.isEmpty() ? lang -> true :
                    tokens.stream().map(token -> token.matcher(ignoreCase)).reduce(lang -> false, Predicate::or);
        }
    }
}
