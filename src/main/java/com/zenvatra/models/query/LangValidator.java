/*
 * Checks language-tagged values against a list of filter tokens, and checks single language tags
 * against the IANA subtag registry. The registry is read once from a classpath resource when the
 * class initializes, split by subtag type into four maps, and shared by every instance through a
 * static validator. validate applies exclusion tokens first and reports values whose language
 * those tokens dropped, then reports values that no remaining token matches. validateUniqueness
 * handles UNIQUE tokens separately, so callers run both methods to cover a full token list. Token
 * rules are enforced in the constructor, so a built instance holds only an accepted pattern.
 */
package com.zenvatra.models.query;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IllformedLocaleException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LangValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Compared case-sensitively, so only these exact upper-case words are rejected before any
     * parsing.
     */
    private static final Set<String> FORBIDDEN_LANGS = Stream.of("ALL", "ANY").collect(Collectors.toSet());

    /**
     * Token types a validation pattern may use; any other type makes the constructor throw.
     */
    private static final EnumSet<LangFilter.TokenType> ALLOWED_TYPES = EnumSet.of(LangFilter.TokenType.EXACT_MATCH,
            LangFilter.TokenType.START_WITH, LangFilter.TokenType.NO_LANG, LangFilter.TokenType.ANY_LANG, LangFilter.TokenType.ALL, LangFilter.TokenType.UNIQUE);

    /**
     * Built during class initialization, so a missing or unreadable registry resource fails the
     * first use of this class.
     */
    private static final IanaValidator IANA_VALIDATOR = new IanaValidator();

    /**
     * Shared instance with no tokens whose validate reports nothing; validateUniqueness also
     * returns an empty list for it because its token list is empty.
     */
    public static final LangValidator ALWAYS_VALID = new LangValidator(null) {
        @Override
        public void validate(List<Pair<String, String>> values, Consumer<Pair<String, String>> notAllowed, Consumer<Pair<String, String>> excluded) {
        }
    };

    /**
     * Never null, since a null argument becomes an empty list.
     */
    private final List<LangFilter.Token> tokens;

    LangValidator(List<LangFilter.Token> tokens) {
        this.tokens = ObjectsUtil.getOrDefaultGet(tokens, Collections::emptyList);
        // Receives the raw argument, so a null list skips every check; ALWAYS_VALID is built this
        // way.
        checkForInvalidTokens(tokens);
    }

    private void checkForInvalidTokens(List<LangFilter.Token> tokens) {
        if (tokens == null) {
            return;
        }
        // Collects every disallowed token into one message so that all offenders are reported
        // together.
        String notAllowedTokens = tokens.stream().filter(token -> !ALLOWED_TYPES.contains(token.getType())).map(Objects::toString).collect(Collectors.joining(", "));
        if (!notAllowedTokens.isEmpty()) {
            throw new IllegalArgumentException(String.format("The use of %s is not allow for validation", notAllowedTokens));
        }
        // UNIQUE is accepted only as a positive requirement, so its negated form is refused.
        if (tokens.stream().anyMatch(token -> token.getType() == LangFilter.TokenType.UNIQUE && token.isExclusion())) {
            throw new IllegalArgumentException("It's not allowed to check for none duplicates using '-UNIQ'");
        }
        // allMatch is true on an empty stream, so an empty non-null list is refused here, as is a
        // list made only of exclusions.
        if (tokens.stream().allMatch(LangFilter.Token::isExclusion)) {
            String exclusions = tokens.stream().map(Objects::toString).collect(Collectors.joining(", "));
            throw new IllegalArgumentException(String.format("It's not allowed for the validation pattern to contain only exclusions %s", exclusions));
        }
    }

    /**
     * Blank, forbidden or malformed input returns false rather than throwing; a well-formed tag
     * passes only if each of its language, script, region and variant parts is in the registry.
     */
    public static boolean isValidLanguageTag(String lang) {
        if (lang == null || lang.isEmpty() || FORBIDDEN_LANGS.contains(lang)) {
            return false;
        }
        try {
            // The builder rejects syntactically invalid tags with IllformedLocaleException, which
            // is caught below.
            Locale locale = new Locale.Builder().setLanguageTag(lang).build();
            return IANA_VALIDATOR.isValid(locale);
        } catch (IllformedLocaleException ife) {
            return false;
        }
    }

    public List<LangFilter.Token> getTokens() {
        return tokens;
    }

    /**
     * Feeds each offending pair to one of the two consumers in the order of values, comparing
     * languages lower-cased; duplicate pairs are each reported.
     */
    public void validate(List<Pair<String, String>> values, Consumer<Pair<String, String>> notAllowed, Consumer<Pair<String, String>> excluded) {
        // Working set of distinct lower-cased languages; the exclusion tokens are applied to this
        // set in place.
        Set<String> langs = values.stream().map(Pair::getValue).map(String::toLowerCase).collect(Collectors.toSet());
        // Snapshot of all languages taken before exclusions; after the loop it is reduced to the
        // languages the exclusions took out of langs.
        Set<String> notAllowedLangs = new LinkedHashSet<>(langs);
        // Works on a copy so that dropping UNIQUE and exclusion tokens here leaves the instance's
        // tokens intact for later calls and for validateUniqueness.
        List<LangFilter.Token> tokensCopy = new LinkedList<>(tokens);
        tokensCopy.removeIf(token -> token.getType() == LangFilter.TokenType.UNIQUE);

        // Uses an explicit iterator because exclusion tokens are removed from the copy while
        // walking it, leaving only inclusion tokens.
        Iterator<LangFilter.Token> tokenIterator = tokensCopy.iterator();
        while (tokenIterator.hasNext()) {
            LangFilter.Token token = tokenIterator.next();
            if (token.isExclusion()) {
                token.applyExclusion(langs);
                tokenIterator.remove();
            }
        }
        // All exclusions are removed. At this point langs contains only the allowed languages
        notAllowedLangs.removeAll(langs);
        // Report all values whose language was excluded
        values.stream().filter(pair -> notAllowedLangs.contains(pair.getRight().toLowerCase())).forEach(excluded);

        // When only exclusions and UNIQUE tokens were given, nothing further is required of the
        // remaining values.
        if (tokensCopy.isEmpty()) {
            return;
        }
        // Find the allowed values. If a value won't be found then report a violation
        Set<String> validLangs = tokensCopy.stream().
                flatMap(token -> token.matchValue(langs, true))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // A language already reported as excluded is not reported again as not allowed.
        values.stream().filter(value -> {
            String lang = value.getRight().toLowerCase();
            return !validLangs.contains(lang) && !notAllowedLangs.contains(lang);
        }).forEach(notAllowed);
    }

    /**
     * Performs uniqueness check on the values and returns the values with duplicate language tags
     *
     * @param values that needs to be checked
     * @return the duplicate values
     */
    public List<Pair<String, String>> validateUniqueness(List<Pair<String, String>> values) {
        // Without a UNIQUE token no duplicate check is wanted.
        if (tokens.stream().noneMatch(token -> token.getType() == LangFilter.TokenType.UNIQUE)) {
            return Collections.emptyList();
        }
        // Filter out all non duplicates
        Map<String, Long> groupByLang = values.stream().collect(Collectors.groupingBy(Pair::getRight, Collectors.counting()));
        groupByLang.entrySet().removeIf(entry -> entry.getValue() == 1L);
        // Report a violation for each duplicate
        return values.stream().filter(pair -> groupByLang.containsKey(pair.getRight())).collect(Collectors.toList());
    }

    /**
     * One registry record as a key-to-value map; Prefix, Description and Comments may repeat
     * within a record and are stored as lists, while every other key holds one string that a
     * repeat overwrites.
     */
    private static class IanaEntry extends HashMap<String, Object> {

        private static final String TYPE = "Type";
        private static final String TAG = "Tag";
        private static final String SUBTAG = "Subtag";
        private static final String COMMENTS = "Comments";
        private static final String PREFIX = "Prefix";
        private static final String DESCRIPTION = "Description";
        private static final String PREFERRED_VALUE = "Preferred-Value";
        private static final Set<String> MULTI_VALUE_KEYS = Stream.of(
                PREFIX,
                DESCRIPTION,
                COMMENTS)
                .collect(Collectors.toSet());

        String getType() {
            return (String) get(TYPE);
        }

        String getTag() {
            return (String) get(TAG);
        }

        String getSubtag() {
            return (String) get(SUBTAG);
        }

        /**
         * Unchecked cast that relies on add storing lists only under the multi-valued keys.
         */
        List<String> getDescription() {
            return (List<String>) get(DESCRIPTION);
        }

        List<String> getPrefix() {
            return (List<String>) get(PREFIX);
        }

        String getPreferredValue() {
            return (String) get(PREFERRED_VALUE);
        }

        List<String> getComments() {
            return (List<String>) get(COMMENTS);
        }

        static boolean isMultiValuedKey(String key) {
            return MULTI_VALUE_KEYS.contains(key);
        }

        /**
         * Repeated multi-valued keys append their values in file order.
         */
        private void add(String key, String value) {
            if (isMultiValuedKey(key)) {
                ((List<String>) this.computeIfAbsent(key, k -> new LinkedList<>())).add(value);
            } else {
                put(key, value);
            }
        }
    }

    /**
     * Reads the registry once in its constructor, then answers whether each part of a parsed
     * Locale is a registered subtag.
     */
    private static class IanaValidator {
        private static final String IANA_SUBTAG_REGISTRY_CACHE_LOCATION = "iana-language-subtag-registry.txt";
        private static final String LANGUAGE_TYPE = "language";
        private static final String SCRIPT_TYPE = "script";
        private static final String REGION_TYPE = "region";
        private static final String VARIANT_TYPE = "variant";
        private static final String ENTRY_SEPARATOR = "%%";
        private static final String KEY_SEPARATOR = ": ";
        /**
         * Keyed by the Subtag field of each record of the matching Type; starts at capacity zero,
         * grows as records are added, and is filled only during construction.
         */
        private Map<String, IanaEntry> languages = new HashMap<>(0, 0.99f);
        private Map<String, IanaEntry> scripts = new HashMap<>(0, 0.99f);
        private Map<String, IanaEntry> regions = new HashMap<>(0, 0.99f);
        private Map<String, IanaEntry> variants = new HashMap<>(0, 0.99f);

        IanaValidator() {
            initialize();
        }

        private void initialize() {
            load(this::distributeInCache);
        }

        /**
         * Load the IANA registry cache file and use the given consumer to handle the record.
         */
        private void load(Consumer<IanaEntry> entryConsumer) {
            AtomicInteger count = new AtomicInteger();
            // Wraps the given consumer so that each delivered record is also counted for the log
            // line.
            Consumer<IanaEntry> consumer = entryConsumer.andThen(ianaEntry -> count.incrementAndGet());
            String from;
            try (InputStream source = getClass().getClassLoader().getResourceAsStream(IANA_SUBTAG_REGISTRY_CACHE_LOCATION)) {
                assert source != null : "Could not load the " + IANA_SUBTAG_REGISTRY_CACHE_LOCATION;
                LineIterator lineIterator = IOUtils.lineIterator(source, StandardCharsets.UTF_8);
                // The first line is a header kept only for logging; its text after the first ": "
                // is printed as the source.
                from = lineIterator.nextLine();
                IanaEntry entry = null;
                while (lineIterator.hasNext()) {
                    String line = lineIterator.nextLine();
                    // readLine returns the record being built, or a fresh one at each separator,
                    // so the current record is threaded through the loop.
                    entry = readLine(consumer, line, entry);
                }
                // The last entry is not followed by a separator
                if (entry != null) {
                    consumer.accept(entry);
                }
            } catch (IOException ioe) {
                throw new IllegalStateException(ioe);
            }
            // The header is parsed after the stream has closed, from the line saved above.
            String[] pair = splitEntryLine(from);
            LOGGER.info("Successfully loaded IANA Subtag Registry cache from {}. Loaded {} entries.", pair[1], count);
        }

        /**
         * A %% line finishes the current record and starts a new one; lines before the first
         * separator are ignored because entry is still null.
         */
        private static IanaEntry readLine(Consumer<IanaEntry> entryConsumer, String line, IanaEntry entry) {
            if (line.equals(ENTRY_SEPARATOR)) {
                if (entry != null) {
                    entryConsumer.accept(entry);
                }
                return new IanaEntry();
            }
            if (entry == null) {
                return null;
            }
            String[] pair = splitEntryLine(line);
            final String key;
            final String value;
            // A line starting with a space continues the previous field and is stored under
            // Comments, keeping the text before any ": " together with its leading space.
            if (line.startsWith(" ")) {
                key = IanaEntry.COMMENTS;
                value = pair[0];
            } else {
                key = pair[0];
                value = pair[1];
            }
            entry.add(key, value);
            return entry;
        }

        /**
         * Records of any other type are dropped, so lookups are by subtag only; two records with
         * the same subtag and type leave the later one in the map.
         */
        private void distributeInCache(IanaEntry entry) {
            String type = entry.getType();
            switch (type) {
                case LANGUAGE_TYPE:
                    languages.put(entry.getSubtag(), entry);
                    break;
                case SCRIPT_TYPE:
                    scripts.put(entry.getSubtag(), entry);
                    break;
                case REGION_TYPE:
                    regions.put(entry.getSubtag(), entry);
                    break;
                case VARIANT_TYPE:
                    variants.put(entry.getSubtag(), entry);
                    break;
                default:
                    break;
            }
        }

        private static String[] splitEntryLine(String line) {
            return line.split(KEY_SEPARATOR, 2);
        }

        /**
         * Checks language, script, region and variant in turn and stops at the first unregistered
         * part; empty parts are accepted. Locale getters normalize case (lower-case language,
         * title-case script, upper-case region), and lookups use those strings as they are.
         */
        public boolean isValid(Locale locale) {
            boolean isValid = isValidToken(locale.getLanguage(), languages::containsKey);
            if (!isValid) {
                return false;
            }
            isValid = isValidToken(locale.getScript(), scripts::containsKey);
            if (!isValid) {
                return false;
            }
            isValid = isValidToken(locale.getCountry(), regions::containsKey);
            if (!isValid) {
                return false;
            }
            return isValidVariant(locale.getVariant());
        }

        /**
         * Locale joins several variant subtags with underscores, so when the whole string is not a
         * key, each underscore-separated part must be one; a single unknown part fails.
         */
        private boolean isValidVariant(String variant) {
            if (isValidToken(variant, variants::containsKey)) {
                return true;
            }
            String[] parts = variant.split("_");
            if (parts.length > 1) {
                return Stream.of(parts).allMatch(variants::containsKey);
            }
            return false;
        }

        private boolean isValidToken(String token, Predicate<String> tokenMappings) {
            // Blank covers the empty strings that Locale returns for absent parts.
            if (StringUtils.isBlank(token)) {
                return true;
            }
            return tokenMappings.test(token);
        }
    }
}
