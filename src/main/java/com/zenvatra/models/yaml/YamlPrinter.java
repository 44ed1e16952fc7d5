/*
 * Builds YAML text by hand in one StringBuilder through chained add calls and returns it with
 * asString. Each add method writes a "name: value" line, a flow list, a map block or nested text
 * from a YamlRepresentable, indenting two spaces per level on top of the configuration's base
 * level. Optional filters on names or values decide what gets written, except where full print is
 * enabled, in which case every non-null value passes. String values go through
 * escapeAndFormatIfRequired, which quotes anything that doesn't look like a URI. The same
 * Configuration is handed to nested toYaml calls, so indentation set by addWithIndent reaches them
 * too.
 */
package com.zenvatra.models.yaml;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class YamlPrinter {

    private static final String INDENT = "  ";
    private final Configuration configuration;
    /**
     * Accumulates for the printer's whole life and is never cleared, so calling asString after
     * further adds returns the earlier text followed by the new lines.
     */
    private StringBuilder builder;
    private static final Pattern WS_PATTERN = Pattern.compile("\\s");
    /**
     * Matches a backslash unless the next character is a double quote that isn't the last
     * character. Backslashes that escape inner quotes are therefore kept, while a backslash before
     * the closing quote or before any other character is matched.
     */
    private static final Pattern UNESCAPED_SLASH_PATTERN = Pattern.compile("\\\\(?!\"(?!$))");
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("([+\\-])?[0-9]+");

    public YamlPrinter() {
        this.configuration = Configuration.createDefault();
        this.builder = new StringBuilder(2048);
    }

    public YamlPrinter(Configuration configuration) {
        this.configuration = Objects.requireNonNull(configuration, "configuration argument is required");
        this.builder = new StringBuilder(2048);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /* Build methods */
    public YamlPrinter newLine() {
        builder.append("\n");
        return this;
    }

    /**
     * Writes baseIndentLevel + level - 1 copies of INDENT, so with base 0, level 1 gives no indent
     * and level 3 gives four spaces. StringUtils.repeat returns an empty string for counts of zero
     * or less, so level 0 is also unindented.
     */
    private void printIndent(int level) {
        int indentLevel = configuration.getBaseIndentLevel() + level;
        this.builder.append(StringUtils.repeat(INDENT, indentLevel - 1));
    }

    public YamlPrinter addString(String name, Object obj) {
        return addString(name, obj, 1);
    }

    public YamlPrinter addString(String name, Object obj, int level) {
        return addString(name, obj, level, o -> true);
    }

    public YamlPrinter addString(String name, Object obj, int level, Predicate<String> filter) {
        // A null value is never written. Otherwise the filter is tested against the field name,
        // and full print skips the filter.
        if (null != obj && (configuration.isFullPrintEnabled() || filter.test(name))) {
            printIndent(level);
            this.builder.append(addName(name)).append(getValueAsString(obj));
            newLine();
        }
        return this;
    }

    public YamlPrinter addField(String name, int level) {
        printIndent(level);
        this.builder.append(addName(name));
        newLine();
        return this;
    }

    /**
     * Writes a one-line flow list such as ids: [1, 2], formatting each element through
     * getValueAsString. An empty collection gives name: [], and a null one writes nothing.
     */
    public YamlPrinter addArray(String name, Collection<?> collection, int level) {
        return addArray(name, collection, level, array -> true);
    }

    public YamlPrinter addArray(String name, Collection<?> collection, int level, Predicate<String> filter) {
        if (null != collection && (configuration.isFullPrintEnabled() || filter.test(name))) {
            printIndent(level);
            this.builder.append(addName(name)).append("[");
            if (!collection.isEmpty()) {
                String arrayAsString = collection.stream().map(this::getValueAsString).collect(Collectors.joining(", "));
                this.builder.append(arrayAsString);
            }
            this.builder.append("]");
            newLine();
        }
        return this;
    }

    private String addName(String name) {
        return String.format("%s: ", name);
    }

    /**
     * Appends the representable's text as it is, with no name, indent or newline added.
     */
    public YamlPrinter addYaml(YamlRepresentable obj) {
        if (null != obj) {
            this.builder.append(obj.toYaml(configuration));
        }
        return this;
    }

    /**
     * Writes the name and the nested text on the current line with no indent and no trailing
     * newline. An empty result writes nothing, not even the name.
     */
    public YamlPrinter addYaml(String field, YamlRepresentable representable) {
        if (null != representable) {
            String yaml = representable.toYaml(configuration);
            if (yaml.isEmpty()) {
                return this;
            }
            this.builder.append(addName(field));
            this.builder.append(yaml);
        }
        return this;
    }

    /**
     * Puts the name on its own line, then indents the nested text one level deeper; no newline is
     * appended after that text.
     */
    public YamlPrinter addYaml(String name, YamlRepresentable obj, int level) {
        if (null != obj) {
            String yaml = obj.toYaml(configuration);
            if (yaml.isEmpty()) {
                return this;
            }
            addField(name, level);
            printIndent(level + 1);
            this.builder.append(yaml);
        }
        return this;
    }

    public YamlPrinter addYaml(String name, YamlRepresentable obj, int level, Predicate<String> filter) {
        // Only the filter decides here; unlike the other filtered methods, this one doesn't
        // consult the full-print setting.
        if (null != obj && filter.test(name)) {
            String yaml = obj.toYaml(configuration);
            if (yaml.isEmpty()) {
                return this;
            }
            // A negative level skips indentation entirely, so the entry continues whatever is
            // already on the current line.
            if (level >= 0) {
                printIndent(level);
            }
            this.builder.append(addName(name));
            this.builder.append(yaml);
            newLine();
        }
        return this;
    }

    public <V> YamlPrinter addMap(String name, Map<String, V> map, Predicate<String> filter) {
        // The header is written only when at least one key passes the filter, or when full print
        // is on, so a fully filtered map leaves no empty header.
        if (null != map && !map.isEmpty() && hasAnyMatchingKeys(map, filter)) {
            addMapPropName(name);
            addEntries(map, filter);
        }
        return this;
    }

    private <V> boolean hasAnyMatchingKeys(Map<String, V> map, Predicate<String> filter) {
        return applyFilterIfNeeded(map.keySet().stream(), filter).findAny().isPresent();
    }

    private <V> boolean hasAnyMatchingValues(Map<String, V> map, Predicate<V> filter) {
        return applyFilterIfNeeded(map.values().stream(), filter).findAny().isPresent();
    }

    private void addMapPropName(String name) {
        // Produces text like a line break, then props: , then another line break. Entries follow
        // one INDENT in, and the configuration's base indent is not applied to them.
        this.builder.append("\n").append(addName(name)).append("\n");
    }

    private <V> void addEntries(Map<String, V> map, Predicate<String> filter) {
        applyFilterIfNeeded(map.entrySet().stream(), entry -> filter.test(entry.getKey()))
                .forEach(entry -> this.builder.append(INDENT)
                        .append(addName(entry.getKey()))
                        .append(getValueAsString(entry.getValue())).append("\n"));
    }

    /**
     * Full print turns filtering off in this one place, which serves both the existence checks and
     * the writes, so the two always agree.
     */
    private <V> Stream<V> applyFilterIfNeeded(Stream<V> stream, Predicate<V> filter) {
        return configuration.isFullPrintEnabled() ? stream : stream.filter(filter);
    }

    /**
     * Representables use their own YAML, and collections become flow lists with each element
     * formatted recursively. Strings are escaped, and anything else uses toString, so a null
     * element inside a collection prints as null.
     */
    @SuppressWarnings("unchecked")
    private String getValueAsString(Object obj) {
        if (obj instanceof YamlRepresentable) {
            return ((YamlRepresentable) obj).toYaml(configuration);
        } else if (obj instanceof Collection) {
            return ((Collection<Object>) obj).stream()
                    .map(this::getValueAsString)
                    .collect(Collectors.joining(", ", "[", "]"));
        } else {
            String value = Objects.toString(obj);
            if (obj instanceof String) {
                return escapeAndFormatIfRequired(value);
            } else if (obj instanceof Number) {
                // A number whose text isn't a valid long, such as 1.5 or a BigInteger beyond the
                // long range, is quoted, giving "1.5"; integers that fit in a long print bare.
                try {
                    Long.parseLong(obj.toString());
                } catch (NumberFormatException nfe) {
                    return '"' + obj.toString() + '"';
                }
            }
            return value;
        }
    }

    /**
     * Escapes and quotes a string value for YAML output:
     * <ol>
     * <li>Double quotes are escaped with a backslash, unless the value already starts with a double quote.</li>
     * <li>Values containing {@code ?}, {@code [} or {@code '}, or values that don't look like a URI,
     * are wrapped in double quotes.</li>
     * <li>In quoted values, backslashes not followed by a double quote, other than the closing one, are doubled.</li>
     * <li>Newlines and carriage returns are escaped.</li>
     * <li>Integer values that don't keep their exact text when parsed as a long are wrapped in double quotes.</li>
     * </ol>
     *
     * @param value - the value to be formatted
     * @return - formatted string
     */
    public static String escapeAndFormatIfRequired(String value) {
        String escaped = value;
        // Inner quotes are escaped before wrapping so that the quotes added below stay unescaped.
        // Text that already starts with a quote is treated as quoted and left alone.
        if (escaped.contains("\"") && !escaped.startsWith("\"")) {
            escaped = value.replace("\"", "\\\"");
        }

        // Any value that isn't a URI gets quoted, so a plain word like abc becomes "abc". A URI
        // stays bare only when it contains none of ?, [ or '.
        if (escaped.contains("?") || escaped.contains("[") || escaped.contains("'") || !isUri(escaped)) {
            escaped = wrapIfMissing(escaped, "\"");
        }

        // This pass runs after quoting because it touches only quoted values. For example, a\b
        // becomes "a\b" and then "a\\b", since the replacement writes two literal backslashes per
        // match, while a backslash that escapes an inner quote stays single.
        if (escaped.startsWith("\"") && UNESCAPED_SLASH_PATTERN.matcher(escaped).find()) {
            escaped = UNESCAPED_SLASH_PATTERN.matcher(escaped).replaceAll("\\\\\\\\");
        }

        // Runs after the backslash pass so the backslashes added for \n and \r are not doubled
        // again.
        if (escaped.contains("\n")) {
            escaped = escaped.replace("\n", "\\n");
        }
        if (escaped.contains("\r")) {
            escaped = escaped.replace("\r", "\\r");
        }

        if (NUMERIC_PATTERN.matcher(escaped).matches()) {
            try {
                String copy = String.valueOf(Long.parseLong(escaped));
                if (!copy.equals(value)) {
                    escaped = '"' + escaped + '"';
                } else {
                    escaped = copy;
                }
            } catch (NumberFormatException nfe) {
                escaped = '"' + escaped + '"';
            }
        }
        return escaped;
    }

    /**
     * Checks if the provided string looks like a URI: the first colon is not at the start, it is followed
     * by {@code //} and the part before it contains no whitespace.
     *
     * @param str - incoming string to be checked
     * @return - true if string looks like a URI
     */
    private static boolean isUri(String str) {
        int index = str.indexOf(':');
        if (index <= 0) {
            return false;
        }
        // The length check stops substring from running past the end when the colon is one of the
        // last two characters.
        if (index + 2 < str.length() && str.substring(index + 1, index + 3).equals("//")) {
            String leading = str.substring(0, index);
            return !WS_PATTERN.matcher(leading).find();
        }
        return false;
    }

    /**
     * Wraps a String with {@code wrapWith} unless it already both starts and ends with it.
     * {@code null} or empty input, or an empty {@code wrapWith}, returns {@code str} unchanged.
     *
     * @param str the string to be wrapped, may be {@code null}
     * @param wrapWith the String that will wrap {@code str}
     * @return the wrapped String, or {@code null} if null String input
     */
    private static String wrapIfMissing(final String str, final String wrapWith) {
        if (StringUtils.isEmpty(str) || StringUtils.isEmpty(wrapWith)) {
            return str;
        }

        if (str.startsWith(wrapWith) && str.endsWith(wrapWith)) {
            return str;
        }
        return StringUtils.wrap(str, wrapWith);
    }

    /**
     * Works like addMap, but the filter tests values instead of keys, and only the formatted
     * values are written, one per indented line under the header.
     */
    public <V> YamlPrinter addMapValues(String name, Map<String, V> map, Predicate<V> filter) {
        if (null != map && !map.isEmpty() && hasAnyMatchingValues(map, filter)) {
            addMapPropName(name);
            applyFilterIfNeeded(map.values().stream(), filter)
                    .forEach(value -> this.builder.append(INDENT)
                            .append(getValueAsString(value)).append("\n"));
        }
        return this;
    }

    /**
     * Writes no header and no indent: each matching value goes on its own line.
     */
    public <V> YamlPrinter addMapValues(Map<String, V> map, Predicate<V> filter) {
        if (null != map && !map.isEmpty() && hasAnyMatchingValues(map, filter)) {
            applyFilterIfNeeded(map.values().stream(), filter)
                    .forEach(value -> this.builder.append(getValueAsString(value)).append("\n"));
        }
        return this;
    }

    /**
     * Temporarily replaces the base indent for the block, and the finally restores it even if the
     * block throws, so nested calls unwind in order. Anyone else holding the same Configuration
     * sees the temporary level while the block runs.
     */
    public YamlPrinter addWithIndent(int baseIndentLevel, Consumer<YamlPrinter> block) {
        int originalIndentLevel = getConfiguration().getBaseIndentLevel();
        try {
            configuration.setBaseIndentLevel(baseIndentLevel);
            block.accept(this);
        } finally {
            configuration.setBaseIndentLevel(originalIndentLevel);
        }
        return this;
    }

    public String asString() {
        return builder.toString();
    }

    /**
     * Settings shared by a printer and every toYaml call it makes. Full print starts off, and the
     * base indent is added to every level passed to the add methods.
     */
    public static class Configuration {
        private boolean fullPrint;
        private int baseIndentLevel;

        private Configuration(int baseIndentLevel) {
            this.fullPrint = false;
            this.baseIndentLevel = baseIndentLevel;
        }

        public static Configuration createDefault() {
            return new Configuration(0);
        }

        public static Configuration create(int baseIndentLevel) {
            return new Configuration(baseIndentLevel);
        }

        public boolean isFullPrintEnabled() {
            return fullPrint;
        }

        public Configuration enableFullPrint() {
            this.fullPrint = true;
            return this;
        }

        public Configuration disableFullPrint() {
            this.fullPrint = false;
            return this;
        }

        /**
         * Private, so within the printer the base level changes only through addWithIndent, which
         * always restores it.
         */
        private void setBaseIndentLevel(int baseIndentLevel) {
            this.baseIndentLevel = baseIndentLevel;
        }

        public int getBaseIndentLevel() {
            return baseIndentLevel;
        }
    }
}
