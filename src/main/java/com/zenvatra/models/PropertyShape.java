/*
 * Models one property definition of a schema shape: its cardinality, range, inverse links, value
 * constraints, language and search settings. Each tracked setter stores its value and records it
 * in a ModelTracker under the matching field-name constant. toYaml later passes tracker::isTracked
 * for those same keys when printing. The shape sits inside a Properties container, and the RDF and
 * inverse-property lookups climb that containment chain to reach the SomlSchema and its prefixes.
 * sanitize rewrites name, label, range, rdfProp and the inverse references from maps held in the
 * sanitizing context, going through the same tracked setters.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.models.search.SearchConfig;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@SuppressWarnings("unused")
public class PropertyShape implements ContainedIn<Properties>, TrackedModel, YamlRepresentable, Sanitizable {
	/**
	 * Field-name keys shared by the tracked setters and toYaml, so a value is recorded and printed
	 * under the same key. VALUES_LIST_EXCLUSIVE and NON_NULLABLE play the same role without the
	 * _FIELD suffix.
	 */
	public static final String LABEL_FIELD = "label";
	public static final String INVERSE_OF_FIELD = "inverseOf";
	public static final String INVERSE_ALIAS_FIELD = "inverseAlias";
	public static final String PREFIX_FIELD = "prefix";
	public static final String REGEX_FIELD = "regex";
	public static final String PATTERN_FIELD = "pattern";
	public static final String DESCR_FIELD = "descr";
	public static final String NAME_FIELD = "name";
	public static final String RANGE_FIELD = "range";
	public static final String RANGE_CHECK_FIELD = "rangeCheck";
	public static final String SYMMETRIC_FIELD = "symmetric";
	public static final String MAX_FIELD = "max";
	public static final String MIN_FIELD = "min";
	public static final String TYPE_CAST_FIELD = "typeCast";
	public static final String KIND_FIELD = "kind";
	public static final String RDF_PROP_FIELD = "rdfProp";
	public static final String GEN_FIELD = "gen";
	public static final String EXTERNAL_FIELD = "external";
	public static final String LANG_FIELD = "lang";
	public static final String MAX_LENGTH_FIELD = "maxLength";
	public static final String MIN_LENGTH_FIELD = "minLength";
	public static final String MAX_INCLUSIVE_FIELD = "maxInclusive";
	public static final String MIN_INCLUSIVE_FIELD = "minInclusive";
	public static final String MAX_EXCLUSIVE_FIELD = "maxExclusive";
	public static final String MIN_EXCLUSIVE_FIELD = "minExclusive";
	public static final String VALUES_IN_FIELD = "valuesIn";
	public static final String VALUES_LIST_EXCLUSIVE = "valuesListExclusive";
	public static final String EQUALS_FIELD = "equals";
	public static final String VALIDATION_IGNORED_FIELD = "validationIgnored";
	public static final String NON_NULLABLE = "nonNullable";
	public static final String READ_ONLY_FIELD = "readOnly";
	public static final String SEARCH_FIELD = "search";

	/**
	 * See type {@link Properties/Property definition} in the somlschema.
	 */
	private String name;
	private String label;
	private String gen;
	private String kind;
	private String range;
	private Boolean rangeCheck;
	private Boolean typeCast;
	private Integer min;
	/**
	 * Raw maximum cardinality as written, e.g. "3" or "inf". setMax keeps maxValue in step with
	 * it. equals, hashCode and toYaml use this string rather than maxValue.
	 */
	private String max;
	/**
	 * Parsed form of max, assigned only by setMax and copy. It is Integer.MAX_VALUE for "inf", the
	 * parsed number otherwise, and null when max is null or not an integer.
	 */
	private Integer maxValue;
	private String inverseOf;
	private String inverseAlias;
	private Boolean symmetric;
	private String prefix;
	private String regex;
	/**
	 * After setPattern this always holds a List: a String is wrapped and null becomes an empty
	 * list. toYaml relies on that when it casts the field to Collection.
	 */
	private Object pattern; // Array of strings or string
	private String descr;
	private String rdfProp;
	/**
	 * Cache overwritten by getInverseAliasProperty on each call and printed by toString. Apart
	 * from that it is only copied.
	 */
	private Optional<String> inverseProperty;
	/**
	 * Set through setHasCovariant, which, like setScalarType and setContainedIn, records nothing
	 * in the tracker. None of these three values is printed by toYaml.
	 */
	private Boolean hasCovariant;
	private Boolean external;
	private LangConfig lang;
	private Integer maxLength;
	private Integer minLength;
	private Object minInclusive;
	private Object maxInclusive;
	private Object minExclusive;
	private Object maxExclusive;
	private List<Object> valuesIn;
	private Boolean valuesListExclusive;
	private String equals;
	private Boolean validationIgnored;
	private Boolean readOnly;
	private Boolean nonNullable;
	private SearchConfig search;

	/**
	 * An enumeration of well-known scalar types.
	 */
	private ScalarType scalarType;
	/**
	 * Parent container and the start of the chain walked to reach the schema. It is not compared
	 * by equals, hashed or printed.
	 */
	private Properties containedIn;

	/**
	 * Starts as the tracker from ModelTracker.notTracked(). Only the no-argument constructor
	 * replaces it with a tracking one.
	 */
	private ModelTracker tracker = ModelTracker.notTracked();

	public PropertyShape() {
		this.tracker = ModelTracker.tracked();
	}

	/**
	 * The argument is ignored. Whatever is passed, the instance keeps the tracker from
	 * ModelTracker.notTracked() set by the field initializer.
	 */
	public PropertyShape(boolean notTracked) {
		// Creates an instance whose changes are not tracked
	}

	/**
	 * Shallow field-by-field copy that assigns fields directly instead of calling the setters, so
	 * no tracker entries are recorded for it. The pattern, valuesIn, the search config and the
	 * containing Properties end up as shared references, not duplicates.
	 */
	protected PropertyShape copy() {
		PropertyShape clone = new PropertyShape();
		clone.name = name;
		clone.label = label;
		clone.gen = gen;
		clone.kind = kind;
		clone.range = range;
		clone.rangeCheck = rangeCheck;
		clone.typeCast = typeCast;
		clone.min = min;
		clone.max = max;
		clone.maxValue = maxValue;
		clone.inverseOf = inverseOf;
		clone.inverseAlias = inverseAlias;
		clone.symmetric = symmetric;
		clone.prefix = prefix;
		clone.regex = regex;
		clone.pattern = pattern;
		clone.descr = descr;
		clone.rdfProp = rdfProp;
		clone.inverseProperty = inverseProperty;
		clone.hasCovariant = hasCovariant;
		clone.scalarType = scalarType;
		clone.containedIn = containedIn;
		clone.external = external;
		// The clone shares this shape's tracker instance, so later setter calls on either object
		// record into the same tracker.
		clone.tracker = tracker;
		clone.lang = LangConfig.parse(lang);
		// The clone ends up holding the very LangConfig instance of the original. A merge,
		// stopTracking or clearTrackedInformation on one therefore affects the other's lang.
		clone.lang = lang;
		clone.maxLength = maxLength;
		clone.minLength = minLength;
		clone.minInclusive = minInclusive;
		clone.maxInclusive = maxInclusive;
		clone.minExclusive = minExclusive;
		clone.maxExclusive = maxExclusive;
		clone.valuesIn = valuesIn;
		clone.valuesListExclusive = valuesListExclusive;
		clone.equals = equals;
		clone.validationIgnored = validationIgnored;
		clone.nonNullable = nonNullable;
		clone.readOnly = readOnly;
		clone.search = search;

		return clone;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		tracker.trackValue(LABEL_FIELD, label);
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
		tracker.trackValue(KIND_FIELD, kind);
	}

	public Integer getMin() {
		return min;
	}

	public void setMin(Integer min) {
		this.min = min;
		tracker.trackValue(MIN_FIELD, min);
	}

	public String getMax() {
		return max;
	}

	/**
	 * True for "inf" in any letter case, e.g. "INF" or "Inf". A null max gives false, because
	 * calling equalsIgnoreCase on a string literal accepts a null argument.
	 */
	public boolean isUnbounded() {
		return "inf".equalsIgnoreCase(getMax());
	}

	public Integer getMaxValue() {
		return maxValue;
	}

	/**
	 * Keeps maxValue derived from max in the same call. Worked cases: "inf" gives
	 * Integer.MAX_VALUE, "5" gives 5, "many" fails to parse and gives null, and null gives null.
	 * Only max is recorded in the tracker, not maxValue.
	 */
	public void setMax(String max) {
		this.max = max;
		tracker.trackValue(MAX_FIELD, max);
		if (max != null) {
			if (isUnbounded()) {
				maxValue = Integer.MAX_VALUE;
			} else {
				try {
					maxValue = Integer.parseInt(getMax());
				} catch (NumberFormatException nfe) {
					maxValue = null;
				}
			}
		} else {
			maxValue = null;
		}
	}

	public String getInverseOf() {
		return inverseOf;
	}

	public void setInverseOf(String inverseOf) {
		this.inverseOf = inverseOf;
		tracker.trackValue(INVERSE_OF_FIELD, inverseOf);
	}

	public String getInverseAlias() {
		return inverseAlias;
	}

	public void setInverseAlias(String inverseAlias) {
		this.inverseAlias = inverseAlias;
		tracker.trackValue(INVERSE_ALIAS_FIELD, inverseAlias);
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
		tracker.trackValue(PREFIX_FIELD, prefix);
	}

	public Object getPattern() {
		return pattern;
	}

	/**
	 * Returns the first entry of a non-empty pattern list, or the pattern itself when it is a
	 * non-list value. It falls back to regex when pattern is null or an empty list. For ["x", "y"]
	 * it gives "x"; for [] it gives regex.
	 */
	public String getPatternString() {
		if ((pattern instanceof List) && !((List<?>) pattern).isEmpty()) {
			return ((List<String>) pattern).get(0);
		} else if (!(pattern instanceof List) && null != pattern) {
			return (String) pattern;
		}
		return regex;
	}

	/**
	 * Returns a single-entry pattern list unwrapped, and a pattern list with two or more entries
	 * as the list itself. Every other case returns regex: a null pattern, an empty list or a
	 * non-list value. E.g. ["a"] gives "a", ["a", "b"] gives the list, and [] gives regex.
	 */
	public Object getPatternAndFlags() {
		if (pattern instanceof List && ((List<?>) pattern).size() == 1) {
			return ((List<?>) pattern).get(0);
		} else if (null != pattern) {
			if (pattern instanceof List && !((List<?>) pattern).isEmpty()) {
				return pattern;
			}
		} else {
			return regex;
		}
		return regex;
	}

	/**
	 * Normalizes the stored value to a List. A String s becomes the one-element list [s], null
	 * becomes an empty list and a List is kept as given. Any other type throws
	 * IllegalArgumentException before anything is stored or tracked. The tracker receives the
	 * argument as passed, not the normalized list.
	 */
	public void setPattern(final Object pattern) {
		if (pattern instanceof List) {
			this.pattern = pattern;
		} else if (pattern instanceof String) {
			this.pattern = Collections.singletonList((String) pattern);
		} else if (null != pattern) {
			throw new IllegalArgumentException(String.format("The type of property %s is an illegal value: %s",
					PATTERN_FIELD, pattern));
		} else {
			this.pattern = Collections.emptyList();
		}
		tracker.trackValue(PATTERN_FIELD, pattern);
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
		tracker.trackValue(DESCR_FIELD, descr);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		tracker.trackValue(NAME_FIELD, name);
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
		tracker.trackValue(RANGE_FIELD, range);
	}

	public Boolean getRangeCheck() {
		return rangeCheck;
	}

	public void setRangeCheck(Boolean rangeCheck) {
		this.rangeCheck = rangeCheck;
		tracker.trackValue(RANGE_CHECK_FIELD, rangeCheck);
	}

	/**
	 * Scalar versus object is decided solely by whether a ScalarType has been assigned, so
	 * isScalarType and isObjectType are exact complements.
	 */
	public boolean isScalarType() {
		return this.scalarType != null;
	}

	public boolean isObjectType() {
		return this.scalarType == null;
	}

	/**
	 * Grouped as (scalar and GraphQL name "Literal") or range "Literal". The isScalarType check
	 * runs first, so getScalarType is never dereferenced while null.
	 */
	public boolean isLiteral() {
		return (isScalarType() && "Literal".equals(getScalarType().getGraphql()) || "Literal".equals(getRange()));
	}

	public ScalarType getScalarType() {
		return scalarType;
	}

	public void setScalarType(ScalarType scalarType) {
		this.scalarType = scalarType;
	}

	public Boolean getSymmetric() {
		return symmetric;
	}

	public void setSymmetric(Boolean symmetric) {
		this.symmetric = symmetric;
		tracker.trackValue(SYMMETRIC_FIELD, symmetric);
	}

	/**
	 * Only a minimum of exactly 1 counts as required: null, 0 and 2 all give false.
	 */
	public boolean isRequired() {
		return this.min != null && this.min == 1;
	}

	/**
	 * Uses the parsed maxValue, so a max of "inf" (Integer.MAX_VALUE) or "2" counts as
	 * multivalued. A max of "1", null or an unparsable string does not.
	 */
	public boolean isMultivalued() {
		return getMaxValue() != null && getMaxValue() > 1;
	}

	public String getGen() {
		return this.gen;
	}

	public void setGen(final String gen) {
		this.gen = gen;
		tracker.trackValue(GEN_FIELD, gen);
	}

	public Boolean hasCovariant() {
		return this.hasCovariant;
	}

	public void setHasCovariant(Boolean hasCovariant) {
		this.hasCovariant = hasCovariant;
	}

	public Boolean getTypeCast() {
		return typeCast;
	}

	public void setTypeCast(Boolean typeCast) {
		this.typeCast = typeCast;
		tracker.trackValue(TYPE_CAST_FIELD, typeCast);
	}

	public Boolean getExternal() {
		return external;
	}

	public void setExternal(Boolean external) {
		this.external = external;
		tracker.trackValue(EXTERNAL_FIELD, external);
	}

	public String getRdfProp() {
		return rdfProp;
	}

	public void setRdfProp(final String rdfProp) {
		this.rdfProp = rdfProp;
		tracker.trackValue(RDF_PROP_FIELD, rdfProp);
	}

	public LangConfig getLangConfig() {
		return lang;
	}

	/**
	 * True only when a lang config exists and its validate value is non-null and contains "UNIQ".
	 */
	public boolean isUniqueLang() {
		return lang != null && lang.getValidate() != null && lang.getValidate().contains("UNIQ");
	}

	/**
	 * Accepts any raw value and stores the result of LangConfig.parse. The tracker records the raw
	 * argument rather than the parsed config.
	 */
	public void setLang(final Object lang) {
		this.lang = LangConfig.parse(lang);
		tracker.trackValue(LANG_FIELD, lang);
	}

	/**
	 * Sets the given lang config if none is present, otherwise merges it into the
	 * existing one.
	 */
	void copyLangConfigFrom(LangConfig copyFrom) {
		// When no config exists, setLang stores the parsed value and records the lang key.
		// Otherwise the existing config is merged in place, and this shape's tracker gets no lang
		// entry on that path.
		if (getLangConfig() == null) {
			setLang(copyFrom);
		} else {
			getLangConfig().merge(copyFrom);
		}
	}

	/**
	 * Prefers the rdf property resolved by the containing Properties, given that container's own
	 * parent and this shape. orElse evaluates its argument eagerly, so getRdfPropertyInternal runs
	 * on every call. The full containment chain and a non-null rdfProp or name are therefore
	 * needed even when a resolved value exists.
	 */
	public String getRdfProperty() {
		return getContainedIn().getResolvedRdfProp(getContainedIn().getContainedIn(), this) //
				.orElse(getRdfPropertyInternal());
	}

	/**
	 * Climbs three containers above the Properties to reach the SomlSchema. Objects.toString
	 * returns rdfProp, or name when rdfProp is null, and returns null only when both are null. In
	 * that case requireNonNull throws with "Undefined name and prop". The chosen value is then
	 * shortened against the schema prefixes.
	 */
	private String getRdfPropertyInternal() {
		SomlSchema schema = containedIn.getContainedIn().getContainedIn().getContainedIn();

		String rdfProperty = Objects.requireNonNull(Objects.toString(getRdfProp(), getName()),
				"Undefined name and prop");
		return schema.getPrefixes().toShortIri(rdfProperty);
	}

	/**
	 * Returns empty when no inverse alias is set or the property is scalar. Otherwise the range
	 * names a shape among the schema objects, and the alias is looked up as a property of that
	 * shape. That property's rdf property is then shortened by the schema prefixes. Each call that
	 * gets this far overwrites the inverseProperty cache.
	 */
	public Optional<String> getInverseAliasProperty() {
		if (getInverseAlias() == null || isScalarType()) {
			return Optional.empty();
		} else {
			SomlSchema schema = containedIn.getContainedIn().getContainedIn().getContainedIn();
			Shape inverseRange = schema.getObjects().get(getRange());

			this.inverseProperty = inverseRange.getProperty(getInverseAlias()) //
					.map(PropertyShape::getRdfProperty) //
					.map(schema.getPrefixes()::toShortIri);

			return this.inverseProperty;
		}
	}

	@Override
	public Properties getContainedIn() {
		return containedIn;
	}

	public void setContainedIn(final Properties containedIn) {
		this.containedIn = containedIn;
	}

	/**
	 * Cascades to the nested lang config when present. Other nested values, such as the search
	 * config, are not touched.
	 */
	@Override
	public void stopTracking() {
		tracker = ModelTracker.disableTracking(tracker);
		if (null != lang) {
			lang.stopTracking();
		}
	}

	/**
	 * Clears this shape's record and then the lang config's, mirroring stopTracking.
	 */
	@Override
	public void clearTrackedInformation() {
		tracker.clear();
		if (null != lang) {
			lang.clearTrackedInformation();
		}
	}

	@Override
	public boolean isTracked(String modelId) {
		return tracker.isTracked(modelId);
	}

	/**
	 * Emits the property name as a key at level 2 and every characteristic beneath it at level 3.
	 * Each characteristic is passed with tracker::isTracked, so the printer can consult the
	 * tracker per key. The order of the calls fixes the order of keys in the output. The pattern
	 * cast relies on pattern being either still null or a list stored by setPattern.
	 */
	@Override
	public String toYaml(YamlPrinter.Configuration configuration) {
		int propertyPrintLevel = 2;
		int characteristicsPrintLevel = 3;
		return new YamlPrinter(configuration) //
				.addField(getName(), propertyPrintLevel) //
				.addString(LABEL_FIELD, label, characteristicsPrintLevel, tracker::isTracked) //
				.addString(KIND_FIELD, kind, characteristicsPrintLevel, tracker::isTracked) //
				.addString(GEN_FIELD, gen, characteristicsPrintLevel, tracker::isTracked) //
				.addString(RANGE_FIELD, range, characteristicsPrintLevel, tracker::isTracked) //
				.addString(RANGE_CHECK_FIELD, rangeCheck, characteristicsPrintLevel, tracker::isTracked) //
				.addString(TYPE_CAST_FIELD, typeCast, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MIN_FIELD, min, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MAX_FIELD, max, characteristicsPrintLevel, tracker::isTracked) //
				.addString(INVERSE_OF_FIELD, inverseOf, characteristicsPrintLevel, tracker::isTracked) //
				.addString(INVERSE_ALIAS_FIELD, inverseAlias, characteristicsPrintLevel, tracker::isTracked) //
				.addString(SYMMETRIC_FIELD, symmetric, characteristicsPrintLevel, tracker::isTracked) //
				.addString(PREFIX_FIELD, prefix, characteristicsPrintLevel, tracker::isTracked) //
				.addString(REGEX_FIELD, regex, characteristicsPrintLevel, tracker::isTracked) //
				.addArray(PATTERN_FIELD, (Collection<?>) pattern, characteristicsPrintLevel, tracker::isTracked) //
				.addString(DESCR_FIELD, descr, characteristicsPrintLevel, tracker::isTracked) //
				.addString(RDF_PROP_FIELD, rdfProp, characteristicsPrintLevel, tracker::isTracked) //
				.addString(EXTERNAL_FIELD, external, characteristicsPrintLevel, tracker::isTracked) //
				.addYaml(LANG_FIELD, lang, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MAX_LENGTH_FIELD, maxLength, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MIN_LENGTH_FIELD, minLength, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MIN_INCLUSIVE_FIELD, minInclusive, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MAX_INCLUSIVE_FIELD, maxInclusive, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MIN_EXCLUSIVE_FIELD, minExclusive, characteristicsPrintLevel, tracker::isTracked) //
				.addString(MAX_EXCLUSIVE_FIELD, maxExclusive, characteristicsPrintLevel, tracker::isTracked) //
				.addString(VALUES_IN_FIELD, valuesIn, characteristicsPrintLevel, tracker::isTracked) //
				.addString(VALUES_LIST_EXCLUSIVE, valuesListExclusive, characteristicsPrintLevel, tracker::isTracked) //
				.addString(EQUALS_FIELD, equals, characteristicsPrintLevel, tracker::isTracked) //
				.addString(VALIDATION_IGNORED_FIELD, validationIgnored, characteristicsPrintLevel, tracker::isTracked) //
				.addString(READ_ONLY_FIELD, readOnly, characteristicsPrintLevel, tracker::isTracked) //
				.addString(NON_NULLABLE, nonNullable, characteristicsPrintLevel, tracker::isTracked) //
				.addString(SEARCH_FIELD, search, characteristicsPrintLevel, tracker::isTracked) //
				.asString();
	}

	/**
	 * Compares values read through the getters, so validationIgnored and readOnly treat null as
	 * false. A shape with readOnly null therefore equals one with readOnly false. regex, maxValue,
	 * scalarType, hasCovariant, containedIn and the tracker are not compared; maxValue follows
	 * from max, which is. Patterns set as "a" and as ["a"] compare equal, since both are stored as
	 * one-element lists.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof PropertyShape)) {
			return false;
		}

		PropertyShape that = (PropertyShape) obj;
		return Objects.equals(this.getMin(), that.getMin()) //
				&& Objects.equals(this.getSymmetric(), that.getSymmetric()) //
				&& Objects.equals(this.getName(), that.getName()) //
				&& Objects.equals(this.getGen(), that.getGen()) //
				&& Objects.equals(this.getLabel(), that.getLabel()) //
				&& Objects.equals(this.getKind(), that.getKind()) //
				&& Objects.equals(this.getRange(), that.getRange()) //
				&& Objects.equals(this.getRangeCheck(), that.getRangeCheck()) //
				&& Objects.equals(this.getTypeCast(), that.getTypeCast()) //
				&& Objects.equals(this.getMax(), that.getMax()) //
				&& Objects.equals(this.getInverseOf(), that.getInverseOf()) //
				&& Objects.equals(this.getInverseAlias(), that.getInverseAlias()) //
				&& Objects.equals(this.getPrefix(), that.getPrefix()) //
				&& Objects.equals(this.getDescr(), that.getDescr()) //
				&& Objects.equals(this.getPattern(), that.getPattern()) //
				&& Objects.equals(this.getRdfProp(), that.getRdfProp())
				&& Objects.equals(this.getLangConfig(), that.getLangConfig())
				&& Objects.equals(this.getMaxLength(), that.getMaxLength())
				&& Objects.equals(this.getMinLength(), that.getMinLength())
				&& Objects.equals(this.getMinInclusive(), that.getMinInclusive())
				&& Objects.equals(this.getMaxInclusive(), that.getMaxInclusive())
				&& Objects.equals(this.getMinExclusive(), that.getMinExclusive())
				&& Objects.equals(this.getMaxExclusive(), that.getMaxExclusive())
				&& Objects.equals(this.getEquals(), that.getEquals())
				&& Objects.equals(this.getValuesIn(), that.getValuesIn())
				&& Objects.equals(this.isValuesListExclusive(), that.isValuesListExclusive())
				&& Objects.equals(this.getValidationIgnored(), that.getValidationIgnored())
				&& Objects.equals(this.isReadOnly(), that.isReadOnly())
				&& Objects.equals(this.getExternal(), that.getExternal())
				&& Objects.equals(this.isNonNullable(), that.isNonNullable())
				&& Objects.equals(this.getSearch(), that.getSearch());
	}

	/**
	 * Hashes the same getter values that equals compares, so shapes that are equal hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getName(), getLabel(), getKind(), getGen(), getRange(), getRangeCheck(), getTypeCast(),
				getMin(), getMax(), getInverseOf(), getInverseAlias(), getSymmetric(), getPrefix(), getPattern(),
				getDescr(), getRdfProp(), getExternal(), getExternal(), getRdfProp(), getLangConfig(), getMaxLength(),
				getMinLength(), getMinInclusive(), getMaxInclusive(), getMinExclusive(), getMaxExclusive(),
				getValuesIn(), isValuesListExclusive(), getEquals(), isReadOnly(), getValidationIgnored(),
				isNonNullable(), getSearch());
	}

	@Override
	public String toString() {
		return "PropertyShape [name=" + name + ", label=" + label + ", kind=" + kind + ", gen=" + gen + ", range="
				+ range + ", rangeCheck=" + rangeCheck + ", typeCast=" + typeCast + ", min=" + min + ", max=" + max
				+ ", maxValue=" + maxValue + ", inverseOf=" + inverseOf + ", inverseAlias=" + inverseAlias
				+ ", symmetric=" + symmetric + ", prefix=" + prefix + ", pattern=" + pattern + ", descr=" + descr
				+ ", rdfProp=" + rdfProp + ", inverseProperty=" + inverseProperty + ", scalarType=" + scalarType
				+ ", lang=" + lang + ", maxLength=" + maxLength + ", minLength=" + minLength + ", minInclusive="
				+ minInclusive + ", maxInclusive=" + maxInclusive + ", minExclusive=" + minExclusive + ", maxExclusive="
				+ maxExclusive + ", valuesIn=" + valuesIn + ", valuesListExclusive=" + valuesListExclusive + ", equals="
				+ equals + ", validationIgnored=" + validationIgnored + ", readOnly=" + readOnly + ", external="
				+ external + ", nonNullable=" + nonNullable + ", search=" + search + "]";
	}

	/**
	 * Replaces the name and label from the sanitized-names map keyed by the current name. It then
	 * resolves range and rdfProp against the sanitized prefix namespaces, and finally the inverse
	 * references. All changes go through the tracked setters.
	 */
	@Override
	public void sanitize(Context context) {
		// Looked up by the current name; a name with no entry yields null from Map.get.
		Map<String, String> propertiesNames = context.getOrCreateSanitizedPropertiesNames();
		// Sanitize the name
		String sanitizedName = propertiesNames.get(this.getName());
		// First set the Label if it exists and has the same value as the name. If it is
		// different then leave it be if it is set
		if (this.getName() != null && this.getName().equals(this.getLabel())) {
			// The label is compared with the name before the name is replaced. Doing these steps
			// the other way round would compare the label with the new name and miss the match.
			ObjectsUtil.setIfNotNull(() -> sanitizedName, this::setLabel);
		}
		ObjectsUtil.setIfNotNull(() -> sanitizedName, this::setName);

		// Sanitize the range if needed
		Map<String, String> namespaces = context.getSanitizedPrefixNamespaces();
		Map<String, String> objectIds = context.getSanitizedObjectIds();
		// The range may name an object, so the sanitized object ids are passed along with the
		// namespaces.
		ObjectsUtil.setIfNotNull(() -> SchemaSanitizerUtils.resolveIfPrefixed(this.getRange(), namespaces, objectIds),
				this::setRange);

		// It does not have any prefixed name, it is already the full IRI
		ObjectsUtil.setIfNotNull(
				() -> SchemaSanitizerUtils.resolveIfPrefixed(this.getRdfProp(), namespaces, Collections.emptyMap()),
				this::setRdfProp);

		// Exclude the gen property as it will have one named, we don't need to care
		// about it

		sanitizeInverseCharacteristics(context, propertiesNames);
	}

	/**
	 * Resolves inverseOf and inverseAlias against the namespaces and the sanitized property names.
	 * When the context has a vocab prefix, each result is also passed through
	 * Properties.simplifyName with it. Both setters run on every call, so both keys are recorded
	 * in the tracker even when a value did not change.
	 */
	private void sanitizeInverseCharacteristics(Context context, Map<String, String> propertiesNames) {
		// Sanitize the inverseCharacteristics
		Map<String, String> namespaces = context.getSanitizedPrefixNamespaces();
		String inverseOfValue = SchemaSanitizerUtils.resolveIfPrefixed(this.getInverseOf(), namespaces,
				propertiesNames);
		String inverseAliasValue = SchemaSanitizerUtils.resolveIfPrefixed(this.getInverseAlias(), namespaces,
				propertiesNames);
		// The inverse properties are sanitized values. If they are of prefixed type
		// then they are shortened if it has vocab prefix.
		Optional<String> vocabPrefix = context.getPrefixes().getVocabPrefix();
		if (vocabPrefix.isPresent()) {
			String vocab = vocabPrefix.get();
			this.setInverseOf(Properties.simplifyName(vocab, inverseOfValue));
			this.setInverseAlias(Properties.simplifyName(vocab, inverseAliasValue));
		} else {
			this.setInverseOf(inverseOfValue);
			this.setInverseAlias(inverseAliasValue);
		}
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		tracker.trackValue(MAX_LENGTH_FIELD, maxLength);
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
		tracker.trackValue(MIN_LENGTH_FIELD, minLength);
	}

	public Object getMinInclusive() {
		return minInclusive;
	}

	public void setMinInclusive(Object minInclusive) {
		this.minInclusive = minInclusive;
		tracker.trackValue(MIN_INCLUSIVE_FIELD, minInclusive);
	}

	public Object getMaxInclusive() {
		return maxInclusive;
	}

	public void setMaxInclusive(Object maxInclusive) {
		this.maxInclusive = maxInclusive;
		tracker.trackValue(MAX_INCLUSIVE_FIELD, maxInclusive);
	}

	public Object getMinExclusive() {
		return minExclusive;
	}

	public void setMinExclusive(Object minExclusive) {
		this.minExclusive = minExclusive;
		tracker.trackValue(MIN_EXCLUSIVE_FIELD, minExclusive);
	}

	public Object getMaxExclusive() {
		return maxExclusive;
	}

	public void setMaxExclusive(Object maxExclusive) {
		this.maxExclusive = maxExclusive;
		tracker.trackValue(MAX_EXCLUSIVE_FIELD, maxExclusive);
	}

	public List<Object> getValuesIn() {
		return valuesIn;
	}

	public void setValuesIn(List<Object> valuesIn) {
		this.valuesIn = valuesIn;
		tracker.trackValue(VALUES_IN_FIELD, valuesIn);
	}

	public Boolean isValuesListExclusive() {
		return valuesListExclusive;
	}

	public void setValuesListExclusive(Boolean valuesListExclusive) {
		this.valuesListExclusive = valuesListExclusive;
		tracker.trackValue(VALUES_LIST_EXCLUSIVE, valuesListExclusive);
	}

	public String getEquals() {
		return equals;
	}

	public void setEquals(String equals) {
		this.equals = equals;
		tracker.trackValue(EQUALS_FIELD, equals);
	}

	public Boolean getValidationIgnored() {
		// Never returns null: an unset flag reads as false.
		return null != validationIgnored && validationIgnored;
	}

	public void setValidationIgnored(Boolean validationIgnored) {
		this.validationIgnored = validationIgnored;
		tracker.trackValue(VALIDATION_IGNORED_FIELD, validationIgnored);
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public String getRegex() {
		// Prefers the pattern whenever one is set. getPatternString falls back to regex for an
		// empty list, so a null pattern and an empty one both end at regex.
		if (null != pattern) {
			return getPatternString();
		}
		return regex;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public void setRegex(final String regex) {
		// Stores only regex but records the change under both the regex and the pattern keys. The
		// pattern field is left as is, so getRegex still returns the first pattern entry whenever
		// a non-empty pattern exists.
		this.regex = regex;
		tracker.trackValue(REGEX_FIELD, regex);
		tracker.trackValue(PATTERN_FIELD, regex);
	}

	public void setNonNullable(Boolean nonNullable) {
		this.nonNullable = nonNullable;
		tracker.trackValue(NON_NULLABLE, nonNullable);
	}
	
	public Boolean isNonNullable() {
		// Unlike isReadOnly, this may return null when never set.
		return nonNullable;
	}
	
	/**
	 * @return May return - null. Use {@link PropertyShape#isReadOnly()} for a
	 *         non-null value.
	 */
	public Boolean getReadOnly() {
		return readOnly;
	}

	public Boolean isReadOnly() {
		// Null-free view of readOnly: an unset value reads as false through getOrDefault.
		return ObjectsUtil.getOrDefault(readOnly, Boolean.FALSE);
	}

	public void setReadOnly(final Boolean readonly) {
		this.readOnly = readonly;
		tracker.trackValue(READ_ONLY_FIELD, readonly);
	}

	public boolean isSearchable() {
		// False when no search config is set; otherwise the result is the config's own
		// isSearchable flag.
		return search != null && search.isSearchable();
	}

	public void setSearch(SearchConfig search) {
		this.search = search;
		tracker.trackValue(SEARCH_FIELD, search);
	}

	public SearchConfig getSearch() {
		return search;
	}
}
