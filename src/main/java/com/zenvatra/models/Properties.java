/*
 * Holds one shape's properties as an insertion-ordered map from name to PropertyShape, with
 * tracking. expand strips the vocab prefix from names, assigns scalar types and fills unset
 * attributes from matching base properties. setDefaults then fills whatever is still unset. The
 * owning Shape, reached two levels further up, supplies the vocab prefix and Prefixes used to
 * convert names. stopTracking and clearTrackedInformation cascade to every PropertyShape, and
 * toYaml emits only properties whose names are tracked.
 */
package com.zenvatra.models;

import com.zenvatra.models.sanitizing.Sanitizable;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class Properties extends LinkedHashMap<String, PropertyShape>
        implements ContainedIn, TrackedModel, YamlRepresentable, Sanitizable {

    /**
     * Owning shape. The object two levels above it provides the special prefixes and Prefixes for
     * name conversion.
     */
    private transient Shape containedIn;
    private transient ModelTracker tracker = ModelTracker.notTracked();
    private static final String ID = "id";
    /**
     * Local names that keep the vocab prefix in simplifyName: "voc:title" becomes "title", while
     * "voc:type" stays "voc:type".
     */
    private static final Set<String> PROPS_THAT_USE_VOCAB_PREFIX = Stream.of(
            "name", ID, "type", "value", "lang",
            "Object", "Nameable", "Literal", "MutationResponse", "_Service", "HealthCheck", "AffectedCount", "AffectedObjects"
    ).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));

    /**
     * The boolean constructor does nothing, so only this replacement makes the instance tracked.
     */
    public Properties() {
        this(true);
        tracker = ModelTracker.tracked();
    }

    /**
     * The argument is not read; instances built here stay untracked.
     */
    public Properties(boolean notTracked) {
    }

    /**
     * A null containedIn leaves the current owner in place.
     */
    void expand(Properties baseProperties, ScalarTypes scalars, Shape containedIn, String vocabPfx) {
        if (null != containedIn) {
            this.containedIn = containedIn;
        }
        // Renamed keys are moved only after forEach finishes, because changing the map's structure
        // while it iterates would throw ConcurrentModificationException.
        Set<String> modifiedNames = new HashSet<>();
        forEach((name, property) -> {
            if (null != vocabPfx) {
                String oldName = name;
                name = simplifyName(vocabPfx, name);
                if (!name.equals(oldName)) {
                    modifiedNames.add(oldName);
                    // If the owning shape's name equals the old key, it is renamed too, keeping
                    // the two in step.
                    if (containedIn != null && Objects.equals(containedIn.getName(), oldName)) {
                        containedIn.setName(name);
                    }
                }
            }
            property.setName(name);
            if (property.getRange() != null) {
                property.setScalarType(scalars.get(property.getRange()));
            }
            // Base properties are looked up by the simplified name. Without a match the entry
            // keeps only its name and scalar type, and gets no language config.
            PropertyShape baseProperty = baseProperties.get(name);
            if (baseProperty == null) {
                return;
            }
            copyPropertiesIfNotDefied(property, baseProperty);

            scalars.getContainedIn().getConfig().getLang().ifPresent(property::copyLangConfigFrom);
        });
        // Example: with vocabPfx "voc", "voc:title" is re-keyed as "title" and moved to the end of
        // the insertion order; an existing "title" entry would be replaced.
        modifiedNames.forEach(oldName -> {
            PropertyShape shape =  remove(oldName);
            put(shape.getName(), shape);
        });
    }

    /**
     * With no owning shape the prefix is null and the name is returned unchanged.
     */
    public String simplifyName(String name) {
        String vocPfx = null;
        if (null != containedIn) {
            vocPfx = containedIn.getContainedIn()
                    .getContainedIn()
                    .getSpecialPrefixes()
                    .getVocabPrefix()
                    .orElse(null);
        }
        return simplifyName(vocPfx, name);
    }

    /**
     * Example with prefix "voc": "voc:title" gives "title", "ex:title" is unchanged, and "voc:id"
     * is kept. replace removes every occurrence of "voc:", not only the leading one.
     */
    public static String simplifyName(String prefix, String name) {
        if (null == name) {
            return null;
        }
        if (null == prefix) {
            return name;
        }
        prefix = prefix + ":";
        if (name.startsWith(prefix) && !PROPS_THAT_USE_VOCAB_PREFIX.contains(name.replace(prefix, ""))) {
            return name.replace(prefix, "");
        }
        return name;
    }

    /**
     * Delegates to Prefixes.toShortIri, so a bare "title" becomes "voc:title" when a vocab prefix
     * exists.
     */
    private String addVocPfx(String name) {
        if (null != containedIn) {
            return this.containedIn.getContainedIn().getContainedIn().getPrefixes().toShortIri(name);
        }
        return name;
    }

    public Optional<String> getResolvedRdfProp(Shape shape, PropertyShape prop) {
        return RdfPropertyResolver.resolveProperty(shape, prop);
    }

    /**
     * Each attribute goes through merge, with the property's own value first and the base
     * property's value as the default.
     */
    private void copyPropertiesIfNotDefied(PropertyShape copyTo, PropertyShape copyFrom) {
        merge(copyTo::setRange, copyTo.getRange(), copyFrom.getRange());
        merge(copyTo::setGen, copyTo.getGen(), copyFrom.getGen());
        merge(copyTo::setRangeCheck, copyTo.getRangeCheck(), copyFrom.getRangeCheck());
        merge(copyTo::setTypeCast, copyTo.getTypeCast(), copyFrom.getTypeCast());
        merge(copyTo::setDescr, copyTo.getDescr(), copyFrom.getDescr());
        // Inverse alias and rdf prop exclude each other. A base inverse alias is inherited only
        // when no rdf prop is set, and once inherited it blocks inheriting the base rdf prop
        // further down.
        if (StringUtils.isBlank(copyTo.getRdfProp())) {
            // inverse alias reversing properties, so they must be set only for non rdf prop properties
            merge(copyTo::setInverseAlias, copyTo.getInverseAlias(), copyFrom.getInverseAlias());
        }
        merge(copyTo::setInverseOf, copyTo.getInverseOf(), copyFrom.getInverseOf());
        merge(copyTo::setKind, copyTo.getKind(), copyFrom.getKind());
        merge(copyTo::setLabel, copyTo.getLabel(), copyFrom.getLabel());
        merge(copyTo::setMax, copyTo.getMax(), copyFrom.getMax());
        merge(copyTo::setMin, copyTo.getMin(), copyFrom.getMin());
        merge(copyTo::setPrefix, copyTo.getPrefix(), copyFrom.getPrefix());
        merge(copyTo::setPattern, copyTo.getPattern(), copyFrom.getPattern());
        merge(copyTo::setSymmetric, copyTo.getSymmetric(), copyFrom.getSymmetric());
        merge(copyTo::setExternal, copyTo.getExternal(), copyFrom.getExternal());
        merge(copyTo::setNonNullable, copyTo.isNonNullable(), copyFrom.isNonNullable());
        merge(copyTo::setReadOnly, copyTo.getReadOnly(), copyFrom.getReadOnly());
        if (StringUtils.isBlank(copyTo.getInverseAlias())) {
            // rdf prop is set only for properties without an inverse alias
            merge(copyTo::setRdfProp, copyTo.getRdfProp(), copyFrom.getRdfProp());
        }
        // Language config is copied from the base on every call, not only when unset.
        copyTo.copyLangConfigFrom(copyFrom.getLangConfig());
    }

    private static <T> void merge(Consumer<T> valueConsumer, T value, T defaultValue) {
        // Hands ObjectsUtil.getOrDefault of the value and the default to the setter.
        valueConsumer.accept(ObjectsUtil.getOrDefault(value,defaultValue));
    }

    public void merge(Properties properties) {
        // Incoming entries overwrite equal keys, and each incoming key is recorded as a model
        // entry.
        this.putAll(properties);
        properties.keySet().forEach(tracker::trackModelEntry);
    }

    void setDefaults() {
        values().forEach(property -> {
            // The range default comes first because kind inference below reads the range's first
            // character.
            merge(property::setRange, property.getRange(), "string");
            merge(property::setTypeCast, property.getTypeCast(), Boolean.FALSE);
            merge(property::setLabel, property.getLabel(), property.getName());
            merge(property::setMax, property.getMax(), "1");
            merge(property::setMin, property.getMin(), 0);
            merge(property::setSymmetric, property.getSymmetric(), Boolean.FALSE);
            merge(property::setExternal, property.getExternal(), Boolean.FALSE);
            merge(property::setNonNullable, property.isNonNullable(), Boolean.FALSE);
            merge(property::setReadOnly, property.getReadOnly(), Boolean.FALSE);
            merge(property::setValuesListExclusive, property.isValuesListExclusive(), Boolean.TRUE);
            // Example: "Person" or "url" gives kind "object" and "integer" gives "literal"; a
            // first character that is neither upper- nor lowercase leaves kind null.
            if (property.getKind() == null) {
                char firstLetter = property.getRange().charAt(0);
                if (Character.isUpperCase(firstLetter) || "url".equals(property.getRange())) {
                    property.setKind("object");
                } else if (Character.isLowerCase(firstLetter)) {
                    property.setKind("literal");
                }
            }
            // Range check defaults to true when an inverse alias is set, to false only when kind
            // is still null, and is otherwise left as it is.
            if (property.getInverseAlias() != null) {
                merge(property::setRangeCheck, property.getRangeCheck(), Boolean.TRUE);
            } else if (property.getKind() == null) {
                merge(property::setRangeCheck, property.getRangeCheck(), Boolean.FALSE);
            }
            // A missing rdf prop is filled from the property's name through setIfNotNull.
            if (property.getRdfProp() == null) {
                ObjectsUtil.setIfNotNull(property::getName, property::setRdfProp);
            }
        });
    }

    public void setContainedIn(Shape containedIn) {
        this.containedIn = containedIn;
    }

    @Override
    public PropertyShape put(String key, PropertyShape value) {
        // The key is recorded even when the value is null, and a null value is replaced by a new
        // PropertyShape(true).
        tracker.trackModelEntry(key);
        if (value == null) {
            return super.put(key, new PropertyShape(true));
        }
        return super.put(key, value);
    }

    @Override
    public Shape getContainedIn() {
        return containedIn;
    }

    @Override
    public void stopTracking() {
        tracker = ModelTracker.disableTracking(tracker);
        values().forEach(TrackedModel::stopTracking);
    }

    @Override
    public void clearTrackedInformation() {
        tracker.clear();
        values().forEach(TrackedModel::clearTrackedInformation);
    }

    @Override
    public boolean isTracked(String modelId) {
        // Checks both the simplified and the short-IRI form, so an entry recorded as "title" or
        // "voc:title" is found from either.
        return tracker.isTracked(simplifyName(modelId)) || tracker.isTracked(addVocPfx(modelId));
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Only properties whose names pass isTracked are printed.
        return new YamlPrinter(configuration)
                .addMapValues(this, p -> isTracked(p.getName()))
                .asString();
    }

    @Override
    public void sanitize(Context context) {
        // Renames are applied to the tracker and added to the context's shared map of sanitized
        // property names before each property is sanitized.
        Map<String, String> sanitizedPropertiesNames = SchemaSanitizerUtils.sanitizeMap(this, context.getOperationReport());
        //Replace the original un-sanitized property names with the sanitized ones
        sanitizedPropertiesNames.forEach(tracker::updateKey);
        context.getOrCreateSanitizedPropertiesNames().putAll(sanitizedPropertiesNames);

        //sanitize all properties
        this.values().forEach(prop -> Sanitizable.sanitize(context, prop));
    }

    /**
     * Only properties without an owner get this map; existing owners are left unchanged.
     */
    void fillInContainedIn() {
        this.values().stream()
                .filter(propertyShape -> propertyShape.getContainedIn() == null)
                .forEach(propertyShape -> propertyShape.setContainedIn(this));
    }
}
