/*
 * Keeps an insertion-ordered, tracked map from prefix name to namespace IRI and converts between
 * full IRIs, short IRIs such as "ex:Person", underscore names such as "ex_Person" and bare names.
 * expand must run before the conversions, because it stores the SpecialPrefixes they read,
 * registers the vocab and shape namespaces, and builds allPrefixesPattern. toShortIri,
 * nameToShortIri and resolvePrefixInfo use the nested splitter, which matches a known prefix
 * followed by ':' or '_' at the start of a value. sanitize renames prefixes, updates the tracker
 * and special prefixes, and rebuilds the pattern so later splits see the new names.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Prefixes extends LinkedHashMap<String, String> implements TrackedModel, Sanitizable {

    public static final String SO_NAMESPACE = "http://www.zenvatra.com/semantic-object/";
    /**
     * Splits short IRIs into prefix and local part at ':'.
     */
    private static final Pattern RDF_PREFIX_SEPARATOR_PATTERN = Pattern.compile(":");
    /**
     * Set only by expand; supplies the vocab and shape prefixes, their IRIs and the base IRI, and
     * sanitize writes a renamed vocab prefix back into it.
     */
    private SpecialPrefixes specialPrefixes;
    /**
     * The no-argument constructor replaces this with a tracked instance; the boolean constructor
     * keeps it untracked.
     */
    private transient ModelTracker tracker = ModelTracker.notTracked();
    /**
     * Stays empty until initializeResources sees at least one key, and while empty no value is
     * reported as prefixed.
     */
    private transient Optional<Pattern> allPrefixesPattern = Optional.empty();

    public Prefixes() {
        super();
        tracker = ModelTracker.tracked();
    }

    /**
     * The argument is not read; every instance built here stays untracked.
     */
    public Prefixes(boolean notTracked) {
    }

    public Optional<String> getVocabPrefix() {
        return this.specialPrefixes.getVocabPrefix();
    }

    public Optional<String> getShapePrefix() {
        return this.specialPrefixes.getShapePrefix();
    }

    public String toShortIri(String name) {
        if (null == name) {
            return null;
        }
        if (name.startsWith("http")) {
            int separatorIndex = getSeparatorIndex(name);
            // Once a separator is found the method either returns or throws, so a full IRI never
            // reaches the vocab fallback.
            if (separatorIndex > 0) {
                String namespace = name.substring(0, separatorIndex + 1);
                String localName = name.substring(separatorIndex + 1);
                // The namespace must equal a stored value exactly; the first such entry in
                // insertion order wins, and no match throws InvalidSchemaException.
                Map.Entry<String, String> mostConcretePrefix = entrySet().stream()
                        .filter(entry -> entry.getValue().equals(namespace))
                        .findFirst()
                        .orElseThrow(invalidSchema("undefined.prefix.for.namespace", namespace));
                return mostConcretePrefix.getKey() + ":" + localName;
            }
        }
        // Both "ex:Person" and "ex_Person" come back as "ex:Person".
        PrefixedValueSpliter spliter = PrefixedValueSpliter.split(this.allPrefixesPattern, name);
        if (spliter.isPrefixed()) {
            return spliter.getPrefix() + ":" + spliter.getValue();
        }
        if (!spliter.isValueContainsSeparator()) {
            // value without namespaces treats as rdf alias prop and prefixed with vocab iri
            return this.getVocabShortPrefix() + name;
        }

        // Example: with {"u": "urn:x:"} and no key "urn", "urn:x:y" is not prefixed but contains
        // ':', so the namespace match gives "u:y".
        return entrySet().stream()
                // find longest prefix
                .filter(entry -> name.startsWith(entry.getValue()))
                .max(Comparator.comparingInt(entry -> entry.getValue().length()))
                // if name starts with namespace replace it by relevant prefix
                .map(entry -> entry.getKey() + ":" + name.substring(entry.getValue().length()))
                // or treats as rdf alias prop and prefixed with vocab iri
                .orElseGet(() -> this.getVocabShortPrefix() + name);
    }

    /**
     * Two nulls are equal and a single null is not. Otherwise both sides are expanded with toIri,
     * so "ex:Person" equals its full IRI, and an undefined prefix makes this throw.
     */
    public boolean irisAreEqual(String iri1, String iri2) {
        if (Objects.equals(iri1, iri2)) {
            return true;
        }

        if (iri1 == null || iri2 == null) {
            return false;
        }

        return Objects.equals(toIri(iri1), toIri(iri2));
    }

    private int getSeparatorIndex(String name) {
        int index = name.lastIndexOf('#');
        if (index > 0) {
            return index;
        }
        return name.lastIndexOf('/');
    }

    /**
     * Deferred so orElseThrow only builds the exception on failure; toIri calls get() to throw it
     * directly.
     */
    private Supplier<InvalidSchemaException> invalidSchema(String messageKey, String arg) {
        return () -> new InvalidSchemaException(ErrorMessages.get(messageKey, arg));
    }

    /**
     * Expects the short IRI to contain ':'. Vocab and shape names drop their prefix, and others
     * join prefix and local part with '_'. Example: "voc:Person" gives "Person" and "ex:Person"
     * gives "ex_Person".
     */
    public String toName(String iri) {
        String shortIri = toShortIri(iri);
        String[] split = RDF_PREFIX_SEPARATOR_PATTERN.split(shortIri);
        if (!specialPrefixes.getVocabPrefix().filter(vocab -> vocab.equals(split[0])).isPresent()
                && !specialPrefixes.getShapePrefix().filter(shape -> shape.equals(split[0])).isPresent()) {
            return split[0] + "_" + split[1];
        }
        return split[1];
    }

    public String toIri(String name) {
        if (name.contains("/")) {
            URL url = this.toUrl(this.getBaseUrl().orElse(null), name);
            if (null != url) {
                return url.toString();
            }
            return name;
        }
        // Limit 2 splits only at the first ':', so "ex:a:b" gives prefix "ex" and local part
        // "a:b".
        String[] prefixAndName = RDF_PREFIX_SEPARATOR_PATTERN.split(name, 2);
        // A bare name is appended to the vocab IRI, and a missing vocab IRI throws.
        if (prefixAndName.length == 1) {
            return this.specialPrefixes.getVocabIri()
                    .map(vocab -> vocab + name)
                    .orElseThrow(noVocabPrefix());
        }
        Object fullPrefix = this.get(prefixAndName[0]);
        if (fullPrefix == null) {
            throw invalidSchema("undefined.prefix", prefixAndName[0]).get();
        }
        return fullPrefix + prefixAndName[1];
    }

    /**
     * Unlike toShortIri, this never adds the vocab prefix and falls back to the name unchanged.
     * The pattern is case-sensitive, so "Ex_Person" with key "ex" misses first, then matches after
     * uncapitalizing and gives "ex:Person".
     */
    public String nameToShortIri(String name) {
        if (name == null) {
            return null;
        }

        PrefixedValueSpliter spliter = PrefixedValueSpliter.split(this.allPrefixesPattern, name);
        if (spliter.isPrefixed()) {
            return spliter.getPrefix() + ":" + spliter.getValue();
        }
        if (spliter.isValueContainsSeparator()) {
            // retry with the name uncapitalized
            spliter = PrefixedValueSpliter.split(this.allPrefixesPattern, StringUtils.uncapitalize(name));
            if (spliter.isPrefixed()) {
                return spliter.getPrefix() + ":" + spliter.getValue();
            }
        }

        return name;
    }

    /**
     * String.replace removes every occurrence of the base IRI, not just a leading one; with no
     * base IRI the id is returned unchanged.
     */
    public String toRelativeIri(String id) {
        return this.specialPrefixes.getBaseIri()
                .map(base -> id.replace(base, ""))
                .orElse(id);
    }

    /**
     * A base IRI that is not a valid URL makes map yield null, so the result is empty and toIri
     * resolves against no context.
     */
    private Optional<URL> getBaseUrl() {
        return this.specialPrefixes.getBaseIri()
                .map(base -> this.toUrl(null, base));
    }

    /**
     * Returns null on a malformed URL, which callers read as "not resolvable".
     */
    private URL toUrl(URL context, String base) {
        try {
            return new URL(context, base);
        } catch (MalformedURLException mue) {
            return null;
        }
    }

    /**
     * Yields "voc:" when a vocab prefix exists, otherwise the full vocab IRI, so prepending it
     * still forms a valid name. Having neither throws.
     */
    private String getVocabShortPrefix() {
        return this.getVocabPrefix()
                .map(prefix -> prefix + ":")
                .orElseGet(() -> this.specialPrefixes.getVocabIri()
                        .orElseThrow(noVocabPrefix()));
    }

    private static Supplier<InvalidSchemaException> noVocabPrefix() {
        return () -> new InvalidSchemaException(ErrorMessages.get("undefined.vocab_iri"));
    }

    /**
     * initializeResources runs last so the pattern also covers the vocab and shape prefixes added
     * just before.
     */
    public void expand(SpecialPrefixes specialPrefixes) {
        this.specialPrefixes = specialPrefixes;
        // add special prefixes in "this" with some checks as one iri can reside under only one prefix
        addSpecialPrefix(specialPrefixes, specialPrefixes.getVocabPrefix().orElse(null), specialPrefixes.getVocabIri().orElse(null), "vocab_prefix");
        addSpecialPrefix(specialPrefixes, specialPrefixes.getShapePrefix().orElse(null), specialPrefixes.getShapeIri().orElse(null), "shape_prefix");
        initializeResources();
    }

    /**
     * Without a prefix name, an IRI already mapped under some key makes that key the special
     * prefix, stored under somlProp. With a prefix name, an entry is added only when the IRI is
     * non-null and not yet mapped.
     */
    private void addSpecialPrefix(SpecialPrefixes specialPrefixes, String prefix, String iri, String somlProp) {
        if (prefix == null) {
            // prefix is not defined for existing iri, resolve iri and set in special prefixes
            this.prefixResolver(iri).ifPresent(namespace -> specialPrefixes.put(somlProp, namespace));
        } else {
            Optional<String> existingPrefix = this.prefixResolver(iri);
            // only if no prefix exists for the iri yet and the iri is set
            if (!existingPrefix.isPresent() && null != iri) {
                // Through computeIri, an absent key or blank value takes the new IRI, an equal IRI
                // is kept, and a different existing IRI throws a conflict.
                this.compute(prefix, computeIri(somlProp, Optional.of(iri)));
            }
        }
    }

    private BinaryOperator<String> computeIri(String somlProp, Optional<String> specialIri) {
        return (ns, iri) -> specialIri
                .filter(newIri -> StringUtils.isBlank(iri) || irisAreEqual(newIri, iri))
                .orElseThrow(() -> new InvalidSchemaException(ErrorMessages.get("vocab.iri.conflict", somlProp, String.join(": ", ns, iri))));
    }

    private Optional<String> prefixResolver(String iri) {
        // Exact value match; the first key in insertion order wins.
        return this.entrySet().stream().filter(e -> e.getValue().equals(iri)).map(Map.Entry::getKey).findFirst();
    }

    /**
     * Incoming entries overwrite equal keys, and each incoming key is then recorded as a model
     * entry.
     */
    void merge(Prefixes prefixes) {
        this.putAll(prefixes);
        prefixes.keySet().forEach(tracker::trackModelEntry);
    }

    @Override
    public String put(String key, String value) {
        // The value is recorded before it is stored.
        tracker.trackValue(key, value);
        return super.put(key, value);
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
    }

    @Override
    public boolean isTracked(String modelId) {
        return tracker.isTracked(modelId);
    }

    @Override
    public void sanitize(Context context) {
        // Each key recorded under an old prefix name is moved to its sanitized name, and the
        // rename map is handed to the context.
        Map<String, String> sanitizedNamespaces = SchemaSanitizerUtils.sanitizeMap(this, context.getOperationReport());
        //Replace the original un-sanitized prefix names with the sanitized ones
        sanitizedNamespaces.forEach(tracker::updateKey);
        context.setSanitizedPrefixNamespaces(sanitizedNamespaces);
        // The vocab prefix is rewritten too, so getVocabPrefix and toName keep matching the
        // renamed entry.
        this.getVocabPrefix()
                .map(SchemaSanitizerUtils::convertIfSanitizable)
                .ifPresent(pair -> specialPrefixes.put("vocab_prefix",  pair.getRight()));

        // Rebuilt after the renames so the splitter matches sanitized prefix names, then this map
        // is published to the context.
        this.initializeResources();
        context.setPrefixes(this);
    }

    private void initializeResources() {
        // Two anchored alternatives per key, one for ':' and one for '_'; quoting makes regex
        // characters in keys literal.
        List<String> allNamespacesPatterns = new ArrayList<>(keySet().size() * 2);
        keySet().forEach(namespace -> {
            allNamespacesPatterns.add("^" + Pattern.quote(namespace) + ":");
            allNamespacesPatterns.add("^" + Pattern.quote(namespace) + "_");
        });

        // With no keys, any earlier pattern is left as it was.
        if (!allNamespacesPatterns.isEmpty()) {
            // Longest first, because alternation takes the first alternative that matches. With
            // keys "a" and "a_b", "a_b:c" gives prefix "a_b" rather than "a" with value "b:c".
            allNamespacesPatterns.sort(Comparator.comparing(String::length).reversed());
            Pattern pattern = Pattern.compile(String.join("|", allNamespacesPatterns));
            allPrefixesPattern = Optional.of(pattern);
        }
    }

    String toTurtle() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> prefixPair : entrySet()) {
            builder.append("@prefix ")
                    .append(prefixPair.getKey())
                    .append(": <")
                    .append(prefixPair.getValue()).append("> .")
                    .append("\n");
        }
        return builder.toString();
    }

    /**
     * Example: "ex_Person" gives prefixed true, prefix "ex" and value "Person"; a blank value, or
     * no pattern, gives an unprefixed result holding the value as given.
     */
    public PrefixInfo resolvePrefixInfo(String value) {
        return PrefixedValueSpliter.split(this.allPrefixesPattern, value).toInfo();
    }

    /**
     * Holds the result of matching one value: the prefix, or null when none matched, and the
     * remaining value.
     */
    private static class PrefixedValueSpliter {

        private final static Pattern PREFIX_SEPARATORS = Pattern.compile("[_:]");

        private final String prefix;
        private final String value;
        private final boolean valueContainsSeparators;

        private PrefixedValueSpliter(String prefix, String value) {
            this.prefix = prefix;
            this.value = value;
            // Checked on the remainder only; a blank remainder counts as having no separator.
            this.valueContainsSeparators = !StringUtils.isBlank(value) && PREFIX_SEPARATORS.matcher(value).find();
        }

        /**
         * A blank value or a missing pattern gives an unprefixed result without trying to match.
         */
        private static PrefixedValueSpliter split(Optional<Pattern> prefixPattern, String value) {
            return prefixPattern
                    .filter(pattern -> StringUtils.isNotBlank(value))
                    .map(pattern -> toValueSpliter(pattern, value))
                    .orElseGet(() -> new PrefixedValueSpliter(null, value));
        }

        private static PrefixedValueSpliter toValueSpliter(Pattern pattern, String value) {
            // The pattern is anchored, so a match yields exactly two parts with an empty first
            // part; no match yields one.
            String[] split = pattern.split(value, 2);
            if (split.length == 2) {
                // split drops the matched text, so a second find recovers it; it succeeds because
                // split already matched.
                Matcher matcher = pattern.matcher(value);
                matcher.find();
                // remove trailing sign
                return new PrefixedValueSpliter(trimLastChar(matcher.group()), split[1]);
            }
            // A null here makes Optional.map yield empty, so split falls back to an unprefixed
            // result.
            return null;
        }

        /**
         * Drops the trailing ':' or '_' that the pattern matched.
         */
        private static String trimLastChar(String value) {
            return value.substring(0, value.length() - 1);
        }

        public boolean isPrefixed() {
            return this.prefix != null;
        }

        public String getPrefix() {
            return this.prefix;
        }

        public String getValue() {
            return this.value;
        }

        public boolean isValueContainsSeparator() {
            return this.valueContainsSeparators;
        }

        private PrefixInfo toInfo() {
            return new PrefixInfo(this.isPrefixed(), prefix, this.value);
        }
    }

    /**
     * Read-only view of a split result, built only through toInfo.
     */
    public static class PrefixInfo {

        private final boolean isPrefixed;
        private final String prefix;
        private final String value;

        private PrefixInfo(boolean isPrefixed, String prefix, String value) {
            this.isPrefixed = isPrefixed;
            this.prefix = prefix;
            this.value = value;
        }

        public boolean isPrefixed() {
            return this.isPrefixed;
        }

        public String getPrefix() {
            return this.prefix;
        }

        public String getValue() {
            return this.value;
        }
    }
}
