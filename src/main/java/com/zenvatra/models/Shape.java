/*
 * Holds one shape definition of a schema: its id, inheritance, type discriminator, naming
 * property, regex, search settings and properties. Most setters record their value in a
 * ModelTracker, and toYaml passes the tracker's isTracked to the YAML printer for each field. The
 * no-argument constructor tracks changes, while the boolean one keeps the non-tracking tracker.
 * expand fills the shape in from its parent and from more distant ancestors. setAllProperties
 * builds the lookup that getProperty, isNameLiteral and the lazy IRI resolution of name and
 * typeProp read, so it must run before them. sanitize rewrites id, label, type, typeProp, name and
 * inherits through maps taken from the sanitizing Context.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Shape implements ContainedIn<Shapes>, TrackedModel, YamlRepresentable, Sanitizable {

  public static final String LABEL = "label";
  public static final String DESCR = "descr";
  public static final String INHERITS = "inherits";
  public static final String REGEX = "regex";
  public static final String REGEX_FLAGS = "regexFlags";
  public static final String PREFIX = "prefix";
  public static final String PATTERN = "pattern";
  public static final String KIND = "kind";
  public static final String TYPE = "type";
  public static final String TYPE_PROP = "typeProp";
  public static final String NAME = "name";
  public static final String EXTEND_KEY = "extend";
  public static final String CONSTRAINTS = "constraints";
  public static final String CLOSED = "closed";
  public static final String SEARCH_FIELD = "search" ;

  private String id;
  private String label;
  private String descr;
  private String inherits;
  private String regex;
  private String regexFlags;
  private String prefix;
  private String kind;
  /**
   * Any value stored by setType is a List of strings, which getTypeAsList casts without checking.
   */
  private Object type;
  private String typeProp;
  /**
   * Resolved lazily on first read and cached; once non-null it is never recomputed, even if
   * typeProp changes.
   */
  private String typePropIri;
  private String name;
  /**
   * Cached in the same way as typePropIri, on first use of getNameIri.
   */
  private String nameIri;
  private String pattern;
  private List<String> constraints;
  private Boolean closed;
  private Boolean extend;
  private Properties props;
  private Properties allProperties;
  private Boolean synthetic = Boolean.FALSE;
  private SearchConfig search ;

  /**
   * Lookup of all properties of the shape by their name, their RDF property and its full IRI.
   * Built from allProperties.
   */
  private Properties propertiesLookup;
  /**
   * Set by setContainedIn or by expand. The IRI and prefix lookups go two levels up, to the schema
   * that holds the shapes.
   */
  private Shapes containedIn;
  /**
   * The field starts as a non-tracking tracker, and only the no-argument constructor replaces it
   * with a tracking one.
   */
  private ModelTracker tracker = ModelTracker.notTracked();

  public Shape() {
    tracker = ModelTracker.tracked();
  }

  /**
   * Creates a shape whose changes are not tracked.
   */
  public Shape(boolean notTracked) {
    //no-op
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
    this.tracker.trackValue(LABEL, label);
  }

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;
    this.tracker.trackValue(DESCR, descr);
  }

  public String getInherits() {
    return inherits;
  }

  /**
   * Once props is set, the given name is simplified through it before it is stored and tracked;
   * setName does the same.
   */
  public void setInherits(String inherits) {
    if (null != props) {
      inherits = props.simplifyName(inherits);
    }
    this.inherits = inherits;
    this.tracker.trackValue(INHERITS, inherits);
  }

  public String getRegex() {
    return regex;
  }

  public void setRegex(String regex) {
    this.regex = regex;
    this.tracker.trackValue(REGEX, regex);
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
    this.tracker.trackValue(PREFIX, prefix);
  }

  public String getKind() {
    return kind;
  }

  public void setKind(String kind) {
    this.kind = kind;
    this.tracker.trackValue(KIND, kind);
  }

  public Object getType() {
    return type;
  }

  /**
   * A null type gives an empty list. The cast holds for every value that setType stored.
   */
  public List<String> getTypeAsList() {
    if (type == null) {
      return Collections.emptyList();
    }
    return (List<String>) type;
  }

  /**
   * A String becomes a one-element list, null becomes an empty list, and any other non-List
   * throws. The raw argument is tracked, except that a non-null value that ends up as an empty
   * list is tracked as null. Example: "X" tracks "X", an empty List tracks null, and null tracks
   * null.
   */
  public void setType(Object type) {
    if (type instanceof List) {
      this.type = type;
    } else if (type instanceof String) {
      this.type = Collections.singletonList((String) type);
    } else if (null != type) {
      throw new IllegalArgumentException(
          String.format("The type of shape %s is an illegal value: %s", id, type));
    } else {
      this.type = Collections.emptyList();
    }
    this.tracker.trackValue(TYPE, type == null || !getTypeAsList().isEmpty() ? type : null);
  }

  public String getTypeProp() {
    return typeProp;
  }

  public void setTypeProp(String typeProp) {
    this.typeProp = typeProp;
    this.tracker.trackValue(TYPE_PROP, typeProp);
  }

  public String getTypePropIri() {
    resolveTypePropIri();
    return typePropIri;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    if (null != props) {
      name = props.simplifyName(name);
    }
    this.name = name;
    this.tracker.trackValue(NAME, name);
  }

  /**
   * Whether the property holding the name of the shape is a literal.
   */
  public boolean isNameLiteral() {
    if (this.name == null) {
      return false;
    }
    return this.getProperty(this.name)
        .orElseThrow(
            () -> new InvalidSchemaException("name points to a non-existing prop: " + name))
        .isLiteral();
  }

  public Boolean isExtend() {
    return extend;
  }

  public void setExtend(Boolean extend) {
    this.extend = extend;
    this.tracker.trackValue(EXTEND_KEY, extend);
  }

  /**
   * When the name is literally "name" and nothing is cached yet, the IRI is the prefixes' short
   * form of "name" without a property lookup. Otherwise it is resolved, and cached, through
   * initRdfPropertyForProperty.
   */
  public String getNameIri() {
    if ("name".equals(this.name) && nameIri == null) {
      nameIri = getContainedIn().getContainedIn().getPrefixes().toShortIri(this.name);
    } else {
      resolveNameIri();
    }
    return nameIri;
  }

  public Properties getProps() {
    return props;
  }

  public void setProps(Properties props) {
    this.props = props;
  }

  public Properties getAllProperties() {
    return allProperties;
  }

  public void setAllProperties(Properties allProperties) {
    this.allProperties = allProperties;

    // each property can be found by its name, its RDF property and the full IRI of it
    propertiesLookup = new Properties();
    propertiesLookup.putAll(allProperties);
    try {
      // A later put under the same key replaces an earlier entry, so an RDF property equal to
      // another property's name takes over that key.
      for (PropertyShape ps : allProperties.values()) {
        propertiesLookup.put(ps.getRdfProperty(), ps);
        propertiesLookup.put(getContainedIn().getContainedIn().getPrefixes().toIri(ps.getRdfProperty()), ps);
      }
    } catch (InvalidSchemaException e) {
      // indexing by RDF property stops at the first one that cannot be resolved
    }

    // local properties are replaced by their entries from allProperties
    for (String key : props.keySet()) {
      // After this loop, props and allProperties share the same PropertyShape objects for common
      // keys.
      if (allProperties.containsKey(key)) {
        props.put(key, allProperties.get(key));
      }
    }
  }

  public void setContainedIn(Shapes shapes) {
    this.containedIn = shapes;
  }

  /**
   * Accepts a property name, its RDF property or that property's full IRI, as indexed by
   * setAllProperties.
   */
  public Optional<PropertyShape> getProperty(String propertyName) {
    return Optional.ofNullable(propertiesLookup.get(propertyName));
  }

  public PropertyShape getPropertyOrFail(String propertyName) throws InvalidSchemaException {
    PropertyShape propertyShape = propertiesLookup.get(propertyName);
    if (propertyShape == null) {
      throw InvalidSchemaException.propertyNotFound(propertyName, getId());
    }

    return propertyShape;
  }

  public boolean isAbstract() {
    return "abstract".equals(kind);
  }

  public Collection<Shape> getSubTypes() {
    return containedIn.getSubTypes(getId());
  }

  /**
   * Compares the declared characteristics and props, but not the cached IRIs, allProperties,
   * synthetic, tracker or containing shapes; hashCode uses the same fields, so the two agree.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Shape)) {
      return false;
    }

    Shape shape = (Shape) obj;
    return Objects.equals(getId(), shape.getId())
        && Objects.equals(getLabel(), shape.getLabel())
        && Objects.equals(getDescr(), shape.getDescr())
        && Objects.equals(getInherits(), shape.getInherits())
        && Objects.equals(getRegex(), shape.getRegex())
        && Objects.equals(getRegexFlags(), shape.getRegexFlags())
        && Objects.equals(getPrefix(), shape.getPrefix())
        && Objects.equals(getKind(), shape.getKind())
        && Objects.equals(getType(), shape.getType())
        && Objects.equals(getTypeProp(), shape.getTypeProp())
        && Objects.equals(getName(), shape.getName())
        && Objects.equals(getPattern(), shape.getPattern())
        && Objects.equals(isExtend(), shape.isExtend())
        && Objects.equals(getProps(), shape.getProps())
        && Objects.equals(getConstraints(), shape.getConstraints())
        && Objects.equals(isClosed(), shape.isClosed())
        && Objects.equals(getSearch(), shape.getSearch());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getLabel(), getDescr(), getInherits(), getRegex(),
          getRegexFlags(), getPrefix(), getKind(), getType(), getTypeProp(), getName(), getPattern(),
          isExtend(), getProps(), getConstraints(), isClosed(), getSearch());
  }


  @Override
  public String toString() {
    return "Shape [id=" + id + ", label=" + label + ", descr=" + descr + ", inherits=" + inherits
        + ", regex=" + regex + ", regexFlags=" + regexFlags + ", prefix=" + prefix + ", kind=" + kind
        + ", pattern=" + pattern + ", constraints=" + constraints + ", type=" + type
        + ", typeProp=" + typeProp + ", typePropIri=" + typePropIri + ", name=" + name
        + ", nameIri=" + nameIri + ", extend=" + extend + ", closed=" + closed + ", search=" + search
        + ", props=" + props + ", allProperties=" + allProperties + "]";
  }

  /**
   * The id is written at level 1 and every characteristic at level 3. The props block is written
   * with indent 2, one level below the characteristics.
   */
  @Override
  public String toYaml(YamlPrinter.Configuration configuration) {
    int shapeIdPrintLevel = 1;
    int characteristicsPrintLevel = 3;
    return new YamlPrinter(configuration).addField(id, shapeIdPrintLevel)
        .addString(LABEL, label, characteristicsPrintLevel, tracker::isTracked)
        .addString(NAME, name, characteristicsPrintLevel, tracker::isTracked)
        .addString(INHERITS, inherits, characteristicsPrintLevel, tracker::isTracked)
        .addString(REGEX, regex, characteristicsPrintLevel, tracker::isTracked)
        .addString(REGEX_FLAGS, regexFlags, characteristicsPrintLevel, tracker::isTracked)
        .addString(PREFIX, prefix, characteristicsPrintLevel, tracker::isTracked)
        .addString(PATTERN, pattern, characteristicsPrintLevel, tracker::isTracked)
        .addString(KIND, kind, characteristicsPrintLevel, tracker::isTracked)
        .addArray(TYPE, getTypeAsList(), characteristicsPrintLevel, tracker::isTracked)
        .addString(TYPE_PROP, typeProp, characteristicsPrintLevel, tracker::isTracked)
        .addString(DESCR, descr, characteristicsPrintLevel, tracker::isTracked)
        .addString(EXTEND_KEY, extend, characteristicsPrintLevel, tracker::isTracked)
        .addString(CONSTRAINTS, constraints, characteristicsPrintLevel, tracker::isTracked)
        .addString(CLOSED, closed, characteristicsPrintLevel, tracker::isTracked)
        .addString(SEARCH_FIELD, search, characteristicsPrintLevel, tracker::isTracked)
        .addField("props", characteristicsPrintLevel)
        .addWithIndent(characteristicsPrintLevel - 1, printProps())
        .asString();
  }

  /**
   * Each property is printed with a predicate that asks props whether that property's name is
   * tracked.
   */
  private Consumer<YamlPrinter> printProps() {
    return printer -> printer.addMapValues(props,
        (prop) -> props.isTracked(prop.getName()));
  }

  /**
   * An unset name or pattern is inherited from the parent, and props is created if missing. The
   * loop then expands props from the ancestors, starting at the parent's own parent. Example:
   * Employee inherits Person, which inherits Agent. With parentShape Person, Agent's props are
   * added, and because Agent inherits nothing, "Object" follows unless Agent is listed in
   * TYPES_THAT_NOT_INHERIT_OBJECT. The walk stops at the first name with no shape.
   */
  void expand(Shape parentShape, Properties properties, ScalarTypes scalars, Shapes shapes) {
    containedIn = shapes;
    if (parentShape != null) {
      setName(ObjectsUtil.getOrDefault(getName(), parentShape.getName()));
      setPattern(ObjectsUtil.getOrDefault(getPattern(), parentShape.getPattern()));
    }
    if (props == null) {
      props = new Properties(true);
    }
    props.fillInContainedIn();
    props.expand(properties, scalars, this,
        containedIn.getContainedIn().getSpecialPrefixes().getVocabPrefix().orElse(null));

    // The passed properties were expanded above; this walk adds props from each ancestor above the
    // parent.
    if (parentShape != null) {
      String distantParent = parentShape.getInherits();
      while (distantParent != null) {
        Shape distParentShape = getContainedIn().get(distantParent);
        if (distParentShape == null) {
          break;
        }
        props.expand(distParentShape.getProps(), scalars, this,
            containedIn.getContainedIn().getSpecialPrefixes().getVocabPrefix().orElse(null));
        distantParent = distParentShape.getInherits();
        if (distantParent == null && !Shapes.TYPES_THAT_NOT_INHERIT_OBJECT.contains(
            distParentShape.getId())) {
          distantParent = "Object";
        }
      }
    }

    // handle default values of shape extension
    this.extend = ObjectsUtil.getOrDefault(this.extend, Boolean.FALSE);

    // A null synthetic flag is reset to FALSE, so isSynthetic can unbox it.
    this.synthetic = ObjectsUtil.getOrDefault(this.synthetic, Boolean.FALSE);
  }

  /**
   * Returns the shapes collection this shape belongs to.
   */
  @Override
  public Shapes getContainedIn() {
    return containedIn;
  }

  /**
   * True only when an id in the containing hierarchy of this shape equals parent.
   */
  public boolean isSubClassOf(String parent) {
    return getContainedIn().getHierarchy(getId()).stream().map(Shape::getId).anyMatch(parent::equals);
  }

  /**
   * A null parent is not a loop. The check compares against this shape's name, not its id.
   */
  boolean hierarchyStepContainsLoop(LinkedList<String> hierarchyNames, String parent) {
    if (null == parent) {
      return false;
    }
    return parent.equals(this.name) || hierarchyNames.contains(parent);
  }

  public boolean isHierarchyInvalid() {
    return isHierarchyInvalid(this.getContainedIn());
  }

  /**
   * Seeds the seen set with this shape's name and then follows inherits. The direct parent is not
   * added to the set; the check starts at the grandparent. An unknown shape or the end of the
   * chain returns false. Example: name "A", A inherits B, and B inherits A; the grandparent is A,
   * which is already seen, so the result is true.
   */
  public boolean isHierarchyInvalid(Shapes containedIn) {
    Set<String> hierarchyNames = new HashSet<>();
    hierarchyNames.add(name);
    String parent = this.getInherits();
    while (null != parent) {
      Shape parentShape = containedIn.get(parent);

      if (parentShape == null) {
        return false;
      }

      parent = parentShape.getInherits();
      if (parent == null) {
        return false;
      }
      if (hierarchyNames.contains(parent)) {
        return true;
      }

      hierarchyNames.add(parent);
    }
    return false;
  }

  /**
   * The replacement tracker is passed down to props, so their changes stop being recorded as well.
   */
  @Override
  public void stopTracking() {
    tracker = ModelTracker.disableTracking(tracker);
    if (props != null) {
      props.stopTracking();
    }
  }

  @Override
  public void clearTrackedInformation() {
    tracker.clear();
    if (props != null) {
      props.clearTrackedInformation();
    }
  }

  @Override
  public boolean isTracked(String modelId) {
    return tracker.isTracked(modelId);
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
    tracker.trackValue(PATTERN, pattern);
  }

  private void resolveNameIri() {
    initRdfPropertyForProperty(nameIri, newVal -> nameIri = newVal, name);
  }

  private void resolveTypePropIri() {
    initRdfPropertyForProperty(typePropIri, newVal -> typePropIri = newVal, typeProp);
  }

  /**
   * Returns at once if a value is cached. Otherwise it uses the named property's RDF property, or
   * the prefixes' short IRI of the name when no such property exists. Example: a typeProp "type"
   * with no property "type" resolves to the short IRI of "type".
   */
  private void initRdfPropertyForProperty(String currentValue,
      Consumer<String> setter, String propName) {
    if (currentValue != null) {
      return;
    }

    Optional<PropertyShape> propShape = getProperty(propName);
    String value;
    if (propShape.isPresent()) {
      value = propShape.get().getRdfProperty();
    } else {
      value = getContainedIn().getContainedIn().getPrefixes().toShortIri(propName);
    }
    setter.accept(value);
  }

  public boolean isSynthetic() {
    return synthetic;
  }

  /**
   * A null argument is stored as FALSE.
   */
  public void setSynthetic(Boolean synthetic) {
    this.synthetic = ObjectsUtil.getOrDefault(synthetic, Boolean.FALSE);
  }

  /**
   * The label check must come before setId: it compares the label with the old id, and after the
   * id changes they no longer match. typeProp and name are mapped only after the props have been
   * sanitized, using the property-name map.
   */
  @Override
  public void sanitize(Context context) {
    Map<String, String> objectIds = context.getSanitizedObjectIds();
    String sanitizedId = objectIds.get(this.getId());
    if (this.getId().equals(this.getLabel())) {
      ObjectsUtil.setIfNotNull(() -> sanitizedId, this::setLabel);
    }

    ObjectsUtil.setIfNotNull(() -> sanitizedId, this::setId);

    Sanitizable.sanitize(context, this.props);

    sanitizeTypeIfNotNull(context);

    Map<String, String> propertiesNames = context.getOrCreateSanitizedPropertiesNames();
    ObjectsUtil.setIfNotNull(() -> propertiesNames.get(this.getTypeProp()), this::setTypeProp);

    ObjectsUtil.setIfNotNull(() -> propertiesNames.get(this.getName()), this::setName);

    ObjectsUtil.setIfNotNull(() -> objectIds.get(this.getInherits()), this::setInherits);
  }

  /**
   * Each type value is resolved against the sanitized namespaces and object ids. The unmodifiable
   * result goes back through setType, so the change is tracked.
   */
  private void sanitizeTypeIfNotNull(Context context) {
    if (this.getType() != null) {
      Map<String, String> namespaces = context.getSanitizedPrefixNamespaces();
      Map<String, String> objectIds = context.getSanitizedObjectIds();
      List<String> sanitizedTypes = this.getTypeAsList().stream()
          .map(typeValue -> SchemaSanitizerUtils.resolveIfPrefixed(typeValue, namespaces, objectIds))
          .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
      this.setType(sanitizedTypes);
    }
  }

  public List<String> getConstraints() {
    return constraints;
  }

  public void setConstraints(List<String> constraints) {
    this.constraints = constraints;
    this.tracker.trackValue(CONSTRAINTS, constraints);
  }

  public String getRegexFlags() {
    return regexFlags;
  }

  public void setRegexFlags(String regexFlags) {
    this.regexFlags = regexFlags;
    this.tracker.trackValue(REGEX_FLAGS, regexFlags);
  }

  /**
   * Private, and read only by equals, hashCode and toString here.
   */
  private Boolean isClosed() {
    return closed;
  }

  public void setClosed(Boolean closed) {
    this.closed = closed;
    this.tracker.trackValue(CLOSED, closed);
  }

  public SearchConfig getSearch() {
    return search ;
  }

  public void setSearch(SearchConfig search) {
    this.search = search ;
    tracker.trackValue(SEARCH_FIELD, search);
  }

  /**
   * A null search config counts as not searchable.
   */
  public boolean isSearchable() {
    return search != null && search.isSearchable();
  }
}
