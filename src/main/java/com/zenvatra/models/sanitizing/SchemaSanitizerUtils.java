package com.zenvatra.models.sanitizing;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.common.StringManipulation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SchemaSanitizerUtils {
	/**
	 * Every dot and hyphen becomes an underscore, so "a.b-c" is sanitized to "a_b_c".
	 */
	private static final Pattern SANITIZABLE_CHARS = Pattern.compile("[.-]");

	private SchemaSanitizerUtils() {
		//don't allow instances
	}

	/**
	 * Sanitize the passed value if needed.
	 * @param value the value to test for sanitization.
	 * @return a sanitized version of {@code value} in case it is ought to be sanitized at all, otherwise the same {@code value}.
	 */
	public static String sanitizeValue(String value) {
		Pair<String, String> pair = convertIfSanitizable(value);
		return pair != null ? pair.getRight() : value;
	}

	/**
	 * If the passed value contains characters that need sanitization, a pair of the original and the sanitized value is returned.
	 * If the value is not detected as something that's should be sanitized {@code null} is returned.
	 * @param value the value to sanitize.
	 * @return the original and sanitized value or {@code null} if {@code value} didn't need to be sanitized.
	 */
	public static Pair<String, String> convertIfSanitizable(String value) {
		// Null or blank values give null, so sanitizeValue returns them unchanged.
		if (StringUtils.isNotBlank(value)) {
			Matcher matcher = SANITIZABLE_CHARS.matcher(value);
			if (matcher.find()) {
				String sanitizedValue = matcher.replaceAll("_");
				return Pair.of(value, sanitizedValue);
			}
		}
		return null;
	}

	/**
	 * Renames the sanitizable keys of the map in place and returns the original-to-sanitized
	 * names. If any name is ambiguous, errors go to the report, the map stays unchanged and an
	 * empty map is returned.
	 */
	public static <V, M extends Map<String, V>> Map<String, String> sanitizeMap(M map, OperationResponse report) {
		var ambiguous = new HashMap<String, Set<String>>();
		var gqlNamesMapping = getGraphQlMapping(map);

		Map<String, String> sanitizedValues = map.keySet().stream()
				.map(SchemaSanitizerUtils::convertIfSanitizable)
				.filter(Objects::nonNull)
				.map(collectAmbiguous(ambiguous, gqlNamesMapping))
				.collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (v1, v2) -> v1));

		reportAmbuguousIfAny(ambiguous, report);
		// This is checked before any key is renamed, so a clash leaves the map as it was.
		if (!report.isValid()) {
			return Collections.emptyMap();
		}
		// Only reached without clashes, so a sanitized key never overwrites an existing key.
		sanitizedValues.forEach((val, sanitizedVal) -> map.put(sanitizedVal, map.remove(val)));
		return sanitizedValues;
	}

	/**
	 * Constructs a mapping between all graphQL names for the keys of the passed map.
	 */
	private static <V, M extends Map<String, V>> Map<String, List<String>> getGraphQlMapping(M map) {
		// Keys that become equal after replaceColonWithUnderscore share one entry.
		return map.keySet().stream()
				.collect(Collectors.groupingBy(StringManipulation::replaceColonWithUnderscore, Collectors.toList()));
	}

	/**
	 * Records each original name under the graphQL form of its sanitized name. A clash shows up as
	 * two or more originals under one name. These can be two keys that sanitize alike, or a
	 * sanitized key that meets an existing key. The pair itself passes through unchanged.
	 */
	private static UnaryOperator<Pair<String, String>> collectAmbiguous(Map<String, Set<String>> ambiguous, Map<String, List<String>> map) {
		return pair -> {
			String gqlName = StringManipulation.replaceColonWithUnderscore(pair.getRight());
			Set<String> set = ambiguous.computeIfAbsent(gqlName, val -> new HashSet<>(2));
			set.add(pair.getLeft());

		//check if this modified (sanitized) name is already in the object and if it is, there is a clash
			if (map.containsKey(gqlName)) {
				set.addAll(map.get(gqlName));
			}
			return pair;
		};
	}

	private static void reportAmbuguousIfAny(Map<String, Set<String>> ambiguous, OperationResponse report) {
		// Only names reached from more than one original are reported.
		ambiguous.forEach((sanitized, values) ->
				report.addErrorMessageIf(values.size() > 1, "schema.sanitizing.detected.ambiguous.names", values, sanitized));
	}

	/**
	 * Tries to resolve the passed name to its sanitized representation (if needed) by using the passed namespaces and sanitized names.
	 *
	 * If the passed name is blank {@code null} is returned.
	 *
	 * @param name the name to resolve.
	 * @param namespaces the namespace mapping.
	 * @param sanitizedNames mapping of unsanitized to sanitized names.
	 * @return a resolved name.
	 */
	public static String resolveIfPrefixed(String name, Map<String, String> namespaces, Map<String, String> sanitizedNames) {
		if (StringUtils.isNotBlank(name)) {
			// The limit of 2 splits only at the first colon, so "a:b:c" gives prefix "a" and name
			// "b:c".
			String[] parts = name.split(":", 2);
			if (parts.length == 1) {
				return ObjectsUtil.getOrDefault(sanitizedNames.get(parts[0]), parts[0]);
			} else if (parts.length == 2) {
				// With namespaces {ex=x} and sanitizedNames {my-name=my_name}, "ex:my-name"
				// resolves to "x:my_name".
				String prefix = ObjectsUtil.getOrDefault(namespaces.get(parts[0]), parts[0]);
				String sanitizedName = ObjectsUtil.getOrDefault(sanitizedNames.get(parts[1]), parts[1]);
				return prefix + ":" + sanitizedName;
			}
		}
		return null;
	}
}
