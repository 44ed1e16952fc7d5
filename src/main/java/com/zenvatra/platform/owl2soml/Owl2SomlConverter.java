/*
 * Converts one or more RDF4J ontology models into a SOML schema rendered as YAML, returned with a
 * list of warning messages. The Builder checks the arguments, and the constructor seeds the prefix
 * table and the datatype mapping. convert() then merges every input into one model, fixes the
 * vocabulary prefix, and lets Classes and Properties collect their entries. Both read through a
 * single Data wrapper and share one messages list. Ranges, kinds and class membership of
 * properties are worked out next, and an ordered map is dumped with SnakeYAML. The order of steps
 * matters: classes must exist before properties are resolved, because range and domain lookups
 * read from and add to them.
 */
package com.zenvatra.platform.owl2soml;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.SpecialPrefixes;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * An instance holds mutable per-conversion state (model, prefixes, classes, properties, messages)
 * that convert() fills step by step.
 */
public class Owl2SomlConverter {
  // Lang argument keys
  private static final String LANG_FETCH = "fetch";
  private static final String LANG_IMPLICIT = "implicit";
  private static final String LANG_VALIDATE = "validate";
  /**
   * The only keys accepted inside a multi-part lang argument; any other key makes getLangConfig
   * throw.
   */
  private static final Set<String> LANG_KEYS = ImmutableSet.of(
    LANG_FETCH,
    LANG_VALIDATE,
    LANG_IMPLICIT);
  private static final String LITERAL = "literal";
  /**
   * Multiple label values are joined with ". ", while creator and version values are joined with
   * ", ".
   */
  private static final String DOT_DELIMITER = ". ";
  private static final String COMMA_DELIMITER = ", ";
  /**
   * A vocabulary prefix equal to this sentinel switches to the "example" prefix and makes an
   * explicit id mandatory.
   */
  private static final String NO_VOC = "NONE";

  private static final Yaml YAML;
  /**
   * The prefixes of this base schema are added to every converter's prefix table in the
   * constructor.
   */
  private static final SomlSchema BASE_SCHEMA = new SomlSchemaParser().getBaseSchema();

  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Maps shortened datatype IRIs (for example "xsd:string") to SOML range names, built once from
   * stringMode.
   */
  private final Map<String, String> dataTypes;
  private SpecialPrefixes specialPrefixes = new SpecialPrefixes();
  /**
   * A TreeMap, so the emitted "prefixes" section is sorted by prefix name. It holds the non-empty
   * namespace prefixes of the inputs plus the vocabulary prefix.
   */
  private Map<String, String> explicitPrefixes = new TreeMap<>();
  /**
   * Passed to Data, Classes and Properties and returned in Result, so warnings from every stage
   * end up in one list.
   */
  private List<Message> messages = new LinkedList<>();

  // Args
  private final String lang;
  private final String stringMode;
  private List<Model> ontologies;

  private Model model = new LinkedHashModel();
  private Prefixes prefixes = new Prefixes();
  /**
   * Created in field initializers so that Data wraps the very same model, prefixes and messages
   * that loadOntologies and the rest of this class later fill.
   */
  private Data data = new Data(model, prefixes, messages);
  private final String id;
  private final String label;
  private final boolean useDefaultPrefix;
  private Classes classes;
  /**
   * Both stay null until convert() creates them. buildSoml and the range/domain helpers depend on
   * that having happened.
   */
  private Properties properties;

  static {
    // Block style with a 2-space indent makes nested maps print as indented YAML rather than
    // inline flow.
    DumperOptions options = new DumperOptions();
    options.setIndent(2);
    options.setPrettyFlow(true);
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

    YAML = new Yaml(options);
  }

  private Owl2SomlConverter(Builder builder) {
    ontologies = builder.ontologies;
    id = builder.id;
    label = builder.label;
    lang = builder.lang;
    stringMode = Objects.toString(builder.stringMode, "stringOrLangString");

    // A vocabulary prefix of 'NONE' means no vocabulary; an id is then mandatory
    // and a default example prefix/iri is used instead
    if (NO_VOC.equals(builder.vocPfx)) {
      useDefaultPrefix = true;
    } else {
      useDefaultPrefix = false;
      // With a null vocPfx nothing is stored here; convert() later throws a generic
      // ConversionException if no vocab prefix or IRI is present by then.
      if (builder.vocPfx != null) {
        specialPrefixes.put("vocab_prefix", builder.vocPfx);
      }
    }

    prefixes.putAll(Constants.PREFIXES);
    // Base schema prefixes are added after the constant ones.
    prefixes.putAll(BASE_SCHEMA.getPrefixes());

    dataTypes = buildDataTypeMapping(stringMode);
  }

  /**
   * For "string" the shared constant mapping is used unchanged. Otherwise plain-literal types are
   * redirected. With stringMode "stringOrLangString", for example, rdfs:Literal, rdf:PlainLiteral
   * and schema:Text map to "stringOrLangString", and rdf:langString maps to "langString".
   */
  private Map<String, String> buildDataTypeMapping(String stringMode) {
    if (stringMode == null || stringMode.equals("string")) {
      return Constants.DATATYPES;
    } else {
      Map<String, String> map = new LinkedHashMap<>(Constants.DATATYPES);
      map.put("rdfs:Literal", stringMode);
      map.put("rdf:PlainLiteral", stringMode);
      map.put("schema:Text", stringMode);
      map.put("rdf:langString", "langString");
      return ImmutableMap.copyOf(map);
    }
  }

  public Result convert() throws ConversionException {
    // Must run first: it fills the model and the explicit prefixes that metadata extraction and
    // prefix expansion read.
    loadOntologies();
    extractOntologyMetadata();
    // All known prefixes shall be defined on the model statements
    prefixes.expand(specialPrefixes);
    // The vocabulary prefix is always emitted in the "prefixes" section. Both lookups throw a
    // generic ConversionException when the value is absent.
    explicitPrefixes.put(
      specialPrefixes.getVocabPrefix().orElseThrow(ConversionException.genericException()),
      specialPrefixes.getVocabIri().orElseThrow(ConversionException.genericException()));

    // Classes are collected before properties because range and domain resolution checks
    // classes.contains and may add new classes.
    classes = new Classes(data, messages);
    classes.collect();
    extractAdditionalClassData();

    properties = new Properties(data, messages);
    properties.collect();
    extractAdditionalPropsData();

    Object soml = buildSoml();
    // The YAML text is post-processed by Utils.singleLinedEmptyBlocks before it is returned.
    String somlAsString = Utils.singleLinedEmptyBlocks(YAML.dump(soml));
    return new Result(somlAsString, messages);
  }

  private void extractOntologyMetadata() throws ConversionException {
    if (!useDefaultPrefix) {
      // Only the first ontology is read for metadata; later inputs only contribute statements and
      // prefixes.
      OntologyMetadata ontologyMetadata = new OntologyMetadata(ontologies.get(0), messages);
      ontologyMetadata.extract(prefixes, specialPrefixes);
    } else {
      String pfx = "example";
      String iri = "http://example.com";

      specialPrefixes.put("vocab_prefix", pfx);
      specialPrefixes.put("vocab_iri", iri);
      prefixes.put(pfx, iri);
    }
  }

  /**
   * LinkedHashMap keeps insertion order, so the YAML keys appear as id, label, ontology metadata,
   * config, prefixes, specialPrefixes, properties, objects.
   */
  private Object buildSoml() throws ConversionException {
    Map<String, Object> soml = new LinkedHashMap<>();
    // Without an id the vocab prefix is used. A vocab prefix "ex", for example, gives "/soml/ex".
    soml.put("id", "/soml/" + ((id != null) ? id :
      specialPrefixes.getVocabPrefix().orElseThrow(
        ConversionException.genericException())
    ));

    if (label != null) {
      soml.put("label", label);
    }

    // Metadata is read only when an ontology IRI was found. An explicit label argument suppresses
    // the label taken from the ontology.
    specialPrefixes.getOntologyIri().ifPresent(ontIriStr -> {
      IRI ontologyIri = iri(ontIriStr);

      if (label == null) {
        addJoinedPropToMap(soml, ontologyIri, "label", Constants.LABEL_PROPS, DOT_DELIMITER);
      }
      addJoinedPropToMap(soml, ontologyIri, "creator", Constants.CREATOR_PROPS, COMMA_DELIMITER);
      addJoinedPropToMap(soml, ontologyIri, "versionInfo", Constants.VERSION_PROPS, COMMA_DELIMITER);
      // Only the first matching statement is used for created and updated, each converted by
      // toLocalDateString.
      data.getFirstStatement(ontologyIri, Constants.CREATED_PROPS)
        .ifPresent(statement -> soml.put("created", toLocalDateString(statement.getObject())));
      data.getFirstStatement(ontologyIri, Constants.MODIFIED_PROPS)
        .ifPresent(statement -> soml.put("updated", toLocalDateString(statement.getObject())));
    });

    Object configSection = buildConfigSection();
    if (configSection != null) {
      soml.put("config", configSection);
    }

    soml.put("prefixes", explicitPrefixes);
    soml.put("specialPrefixes", specialPrefixes);
    soml.put("properties", properties.toSomlProps());
    soml.put("objects", classes.toSomlObjects());

    return soml;
  }

  /**
   * Returns null rather than an empty map, so no empty "config" key is written. Currently only the
   * lang setting can populate it.
   */
  private Object buildConfigSection() throws ConversionException {
    Map<String, Object> configSection = new LinkedHashMap<>();

    Object langConfig = getLangConfig();
    if (langConfig != null) {
      configSection.put("lang", langConfig);
    }

    if (configSection.isEmpty()) {
      return null;
    }

    return configSection;
  }

  /**
   * A blank value gives null. A value without spaces is passed through as a plain string. Anything
   * else is parsed as "key: value" pairs split on comma-plus-whitespace. For "fetch: en, validate:
   * true" this gives {fetch=en, validate=true}. For "fetch:en, validate:true" the first part does
   * not split on ":\s+", so length 1 raises invalidLangSpec.
   */
  private Object getLangConfig() throws ConversionException {
    if (StringUtils.isBlank(lang)) {
      return null;
    }

    if (!lang.contains(" ")) {
      return lang;
    }

    // Options: fetch, validate, implicit
    Map<String, String> langConfig = new LinkedHashMap<>();

    String[] parts = lang.split(",\\s+");
    for (String part : parts) {
      String[] keyValue = part.split(":\\s+");
      if (keyValue.length != 2) {
        throw new ConversionException("arguments.invalidLangSpec", lang);
      }

      if (!LANG_KEYS.contains(keyValue[0])) {
        throw new ConversionException("arguments.unknownLangKey", String.join(", ", LANG_KEYS));
      }

      // A repeated key overwrites the earlier value.
      langConfig.put(keyValue[0], keyValue[1]);
    }
    return langConfig;
  }

  /**
   * Statements from all inputs are merged into one model. For a prefix bound in several inputs,
   * the last input wins; empty (default) prefixes are skipped.
   */
  private void loadOntologies() {
    for (Model ontology : ontologies) {
      model.addAll(ontology);
      for (Namespace namespace : ontology.getNamespaces()) {
        if (namespace.getPrefix().isEmpty()) {
          continue;
        }
        explicitPrefixes.put(namespace.getPrefix(), namespace.getName());
      }
    }
    // Don't use defined user prefixes if they are defined explicitly in one of the inputs
    prefixes.entrySet().removeIf(entry -> explicitPrefixes.values().contains(entry.getValue()));
    // Because entries sharing a namespace IRI with an input binding were removed just above, an
    // input prefix such as "s" for a known namespace replaces the built-in name instead of leaving
    // two prefixes for one IRI.
    prefixes.putAll(explicitPrefixes);
  }

  private void extractAdditionalClassData() {
    for (Classes.Class classVal : classes.values()) {
      if (classVal.isAbstract()) {
        createAbstractClassObject(classVal);
      } else {
        createConcreteClassObjects(classVal);
      }
    }
  }

  /**
   * The type is the short IRI; label and description are set only when the data has them.
   */
  private void createConcreteClassObjects(Classes.Class clazz) {
    clazz.setType(clazz.getShortIri());
    data.getLabel(clazz.getIri()).ifPresent(clazz::setLabel);
    data.getDescription(clazz.getIri()).ifPresent(clazz::setDescription);
  }

  private void createAbstractClassObject(Classes.Class clazz) {
    clazz.setKind("abstract");
  }

  /**
   * Each property's own range and domain are handled first; owl:Restriction-based additions run
   * afterwards over all classes.
   */
  private void extractAdditionalPropsData() throws ConversionException {
    for (Properties.Property prop : properties.values()) {
      buildPropObject(prop);
    }

    addPropsToClassesBasedOnOwlRestrictions();
  }

  private void buildPropObject(Properties.Property prop) throws ConversionException {
    findRangeAndKind(prop);
    assignPropsToClassesBasedOnPropertyDomain(prop);
  }

  /**
   * Takes the candidate ranges, picks one, and classifies it. A datatype mapping gives kind
   * "literal", and an IRI without a datatype mapping gives kind "object" with a class name.
   * Validation against the declared OWL property type may throw before anything is assigned. With
   * no usable range, the defaults from setDefaultRangeAndKind apply.
   */
  private void findRangeAndKind(Properties.Property prop) throws ConversionException {
    List<Value> rangeClasses = findRangeClasses(prop);

    boolean isObjectProp = isObjectProp(prop);

    if (rangeClasses.isEmpty()) {
      // Range is missing
      setDefaultRangeAndKind(prop, isObjectProp);
    } else {
      String kind = null;
      String actualRange = null;
      // getFirstDefinedClass sorts rangeClasses in place, so the warning below lists the
      // candidates alphabetically.
      Value range = getFirstDefinedClass(rangeClasses);

      if (rangeClasses.size() > 1) {
        warn("property.range.ambiguous", prop.getName(),
          rangeClasses.stream()
            .map(Value::stringValue)
            .map(data::gqlName)
            .collect(Collectors.toList()),
          data.gqlName(range.stringValue())
        );
      }

      String rangeDataType = getDataTypeOfRange(prop, range);

      // Evaluated only when no datatype matched; for an IRI it may create a new class as a side
      // effect.
      String rangeClass = getClassOfRange(range, rangeDataType);

      if (rangeDataType != null) {
        kind = LITERAL;
        actualRange = rangeDataType;
      } else if (rangeClass != null) {
        kind = "object";
        actualRange = rangeClass;
      }

      boolean isDataProp = isDataProp(prop);

      validatePropertyProperties(prop, isObjectProp, isDataProp, rangeDataType, rangeClass);

      // actualRange stays null only when the chosen value neither maps to a datatype nor is an
      // IRI, for example a literal.
      if (actualRange != null) {
        prop.setKind(kind);
        prop.setRange(actualRange);
      } else {
        // Range is not defined properly
        setDefaultRangeAndKind(prop, isObjectProp);
      }
    }
  }

  /**
   * Any IRI without a datatype mapping becomes a class name. An unknown IRI is added as a new
   * concrete class, and a class with a superclass is replaced by that superclass.
   */
  private String getClassOfRange(Value range, String rangeDataType) {
    if (rangeDataType == null && range instanceof IRI) {
      Classes.Class clazz = getOrCreteClass((IRI) range);
      // There are possibly multiple statements defining the class. We take the first one.
      if (clazz.getSuperClass() != null) {
        clazz = clazz.getSuperClass();
      }
      return clazz.getName();
    }
    return null;
  }

  /**
   * Values in NO_DATATYPES are reported and yield null. Others are looked up by short IRI in the
   * mapping chosen for stringMode.
   */
  private String getDataTypeOfRange(Properties.Property prop, Value range) {
    if (Constants.NO_DATATYPES.contains(range)) {
      warn("property.datatype.invalid", prop.getName(), shortIri(range.stringValue()));
      return null;
    }

    return dataTypes.get(shortIri(range.stringValue()));
  }

  /**
   * Checks rdf:type against owl:AnnotationProperty and owl:DatatypeProperty.
   */
  private boolean isDataProp(Properties.Property prop) {
    return data.hasStatement(prop.getIri(), Utils.RDF_TYPE,
      iri("owl:AnnotationProperty"), iri("owl:DatatypeProperty"));
  }

  private boolean isObjectProp(Properties.Property prop) {
    return data.hasStatement(prop.getIri(), Utils.RDF_TYPE, iri("owl:ObjectProperty"));
  }

  /**
   * Object properties fall back to range "iri"; everything else becomes a literal of the
   * configured stringMode.
   */
  private void setDefaultRangeAndKind(Properties.Property prop, boolean isObjectProp) {
    if (isObjectProp) {
      prop.setKind("object");
      prop.setRange("iri");
    } else {
      prop.setKind(LITERAL);
      prop.setRange(stringMode);
    }
  }

  /**
   * An owl:ObjectProperty may have only "iri" as a datatype range, and an annotation or datatype
   * property may not point to a class. Each violation aborts the conversion.
   */
  private void validatePropertyProperties(Properties.Property prop, boolean isObjectProp, boolean isDataProp,
    String rangeDataType, String rangeClass) throws ConversionException {

    if (isObjectProp && rangeDataType != null && !rangeDataType.equals("iri")) {
      throw new ConversionException(
        "objectProperty.range.invalid", prop.getShortIri(), rangeDataType);
    }

    if (isDataProp && rangeClass != null) {
      throw new ConversionException(
        "datatypeProperty.range.invalid", prop.getShortIri(), rangeClass);
    }
  }

  /**
   * Gathers objects of rdfs:range and schema:rangeIncludes and expands owl:unionOf lists. Blank
   * nodes left afterwards and values from NO_DATATYPES are dropped, so the result may be empty.
   */
  private List<Value> findRangeClasses(Properties.Property prop) {
    List<Value> rangeClasses = data
      .getAllStatementsForMultiplePredicated(prop.getIri(),
        Arrays.asList(iri("rdfs:range"), iri("schema:rangeIncludes")), null)
      .stream()
      .map(Statement::getObject)
      .collect(Collectors.toList());
    rangeClasses = data.expandOverUnionOf(rangeClasses);
    rangeClasses.removeIf(val -> val instanceof BNode);

    // No data types for range
    rangeClasses.removeIf(Constants.NO_DATATYPES::contains);
    return rangeClasses;
  }

  /**
   * Priority is: first known class in alphabetical IRI order, then the value whose mapped SOML
   * type name sorts first, then simply the first value. If two IRIs map to "int" and "string", for
   * example, the one mapped to "int" wins. Callers pass a non-empty list, which the final get(0)
   * needs.
   */
  private Value getFirstDefinedClass(List<Value> rangeClasses) {
    // To ensure stable order in case of ambiguity
    rangeClasses.sort(Comparator.comparing(Value::stringValue));

    for (Value rangeClass : rangeClasses) {
      if (rangeClass instanceof IRI && classes.contains((IRI) rangeClass)) {
        return rangeClass;
      }
    }

    TreeMap<String, Value> datatypeToValue = new TreeMap<>();
    for (Value rangeClass : rangeClasses) {
      String dataType = dataTypes.get(shortIri(rangeClass.stringValue()));
      if (dataType != null) {
        // When two IRIs map to the same SOML type, the later one in sorted order overwrites the
        // earlier.
        datatypeToValue.put(dataType, rangeClass);
      }
    }

    if (!datatypeToValue.isEmpty()) {
      return datatypeToValue.values().iterator().next();
    }

    return rangeClasses.get(0);
  }

  /**
   * Domain objects are limited to IRIs by the objectsAreIris filter, which the cast below relies
   * on. Each domain receives a fresh Property carrying only the IRI; an unknown domain class is
   * created on the way.
   */
  private void assignPropsToClassesBasedOnPropertyDomain(Properties.Property prop) {
    List<Value> domains = data.getAllStatementsForMultiplePredicated(
      prop.getIri(),
      Arrays.asList(iri("rdfs:domain"), iri("schema:domainIncludes")),
      null, Utils.objectsAreIris())
      .stream()
      .map(Statement::getObject)
      .collect(Collectors.toList());

    for (Value domain : domains) {
      Classes.Class domainClass = getOrCreteClass((IRI) domain);

      // There are possibly multiple statements defining the class. We take the first one.
      if (domainClass.getSuperClass() != null) {
        domainClass = domainClass.getSuperClass();
      }
      Properties.Property emptyProp = properties.new Property(prop.getIri());

      domainClass.addProperty(emptyProp);
    }
  }

  /**
   * For each class, every rdfs:subClassOf parent typed owl:Restriction with at least one IRI in
   * owl:onProperty adds those properties to the class.
   */
  private void addPropsToClassesBasedOnOwlRestrictions() {
    for (Classes.Class clazz : classes.values()) {
      IRI classIri = clazz.getIri();
      Set<Resource> subClassOfSet = getListOfOwlRestrictionParents(classIri);

      for (Resource subClassOf : subClassOfSet) {
        Set<IRI> onProperty = data.getAllStatements(subClassOf, iri("owl:onProperty"), null,
          Utils.objectsAreIris())
          .stream()
          .map(Statement::getObject)
          .map(IRI.class::cast)
          .collect(Collectors.toSet());

        if (onProperty.isEmpty()) {
          // Not of concern
          continue;
        }

        processClassRestrictionPropertyTriple(classIri, subClassOf, onProperty);
      }
    }
  }

  /**
   * Every IRI-valued owl:allValuesFrom or owl:someValuesFrom becomes a candidate range for each
   * restricted property. someValuesFrom additionally sets min to 1, because at least one value is
   * required.
   */
  private void processClassRestrictionPropertyTriple(IRI classIri, Resource subClassOf, Set<IRI> onProperty) {
    IRI allValuesFrom = iri("owl:allValuesFrom");
    IRI someValuesFrom = iri("owl:someValuesFrom");

    data.getAllStatementsForMultiplePredicated(
      subClassOf,
      Arrays.asList(allValuesFrom, someValuesFrom),
      null,
      Utils.objectsAreIris())
      .forEach(statement -> {
        IRI rangeClassIri = (IRI) statement.getObject();

        // Creating the range class first guarantees that the lookup by name below finds it.
        String rangeClassName = getOrCreteClass(rangeClassIri).getName();

        for (IRI prop : onProperty) {
          Classes.Class domainClass = classes.get(classIri);
          // If there are multiple definitions of the domain class, we take the first one
          if (domainClass.getSuperClass() != null) {
            domainClass = domainClass.getSuperClass();
          }
          // An existing entry for the same property on the class is reused, so several
          // restrictions on one property merge into one entry.
          Properties.Property newProperty = domainClass.getOrAddProperty(prop,
            () -> properties.new Property(prop));
          setRangeIfNeeded(newProperty, classes.get(rangeClassName));

          if (statement.getPredicate().equals(someValuesFrom)) {
            newProperty.setMin(1);
          }
        }
      });
  }

  /**
   * Keeps the alphabetically smallest class name across restrictions. With an existing "Person", a
   * new "Agent" replaces it, while "Zoo" leaves "Person" in place.
   */
  private void setRangeIfNeeded(Properties.Property newProperty, Classes.Class rangeClass) {
    // If there are multiple definitions of the range class, we take the first one
    if (rangeClass.getSuperClass() != null) {
      rangeClass = rangeClass.getSuperClass();
    }
    String existingRange = newProperty.getRange();
    // To ensure stable order in case of ambiguity we take the alphabetically first range
    if (existingRange == null || rangeClass.getName().compareTo(existingRange) < 0) {
      newProperty.setRange(rangeClass.getName());
    }
  }

  private Set<Resource> getListOfOwlRestrictionParents(IRI classIri) {
    Set<Resource> subClassOfSet = data
      .getAllStatements(classIri, iri("rdfs:subClassOf"), null)
      .stream()
      .map(Statement::getObject)
      .filter(Resource.class::isInstance)
      .map(Resource.class::cast)
      .collect(Collectors.toSet());
    // Only parents typed owl:Restriction are kept; named superclasses are ignored here.
    subClassOfSet.removeIf(iri -> !data.hasStatement(iri, Utils.RDF_TYPE, iri("owl:Restriction")));
    return subClassOfSet;
  }

  /**
   * Lookup with a side effect: a missing IRI is added as a concrete class with label and
   * description copied from the data.
   */
  private Classes.Class getOrCreteClass(IRI classIri) {
    Classes.Class clazz = classes.get(classIri);
    if (clazz == null) {
      clazz = classes.add(classIri);
      createConcreteClassObjects(clazz);
    }
    return clazz;
  }

  private void addJoinedPropToMap(Map<String, Object> map, Resource subject,
    String propName, IRI predicates, String delimiter,
    Predicate<Statement>... filters) {

    addJoinedPropToMap(map, subject, propName, Collections.singleton(predicates), delimiter, filters);
  }

  /**
   * Values have trailing dots removed, are sorted, then joined. Labels "B." and "A" with ". " give
   * "A. B". When nothing is found, no key is added.
   */
  private void addJoinedPropToMap(Map<String, Object> map, Resource subject, String propName,
    Set<IRI> predicates, String delimiter, Predicate<Statement>... filters) {

    String joined = data.streamOfFilteredObjects(subject, predicates, null, filters)
      .map(Utils.removeTrailingDots())
      .sorted()
      .collect(Collectors.joining(delimiter));
    if (!joined.isEmpty()) {
      map.put(propName, joined);
    }
  }

  private String toLocalDateString(Value value) {
    String stringValue = value.stringValue();

    // xsd:dateTime expected
    try {
      // Parses the xsd:dateTime lexical form and formats it as yyyy-MM-dd in the JVM default time
      // zone; unparsable input is returned unchanged.
      XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(stringValue);
      return dateFormat.format(cal.toGregorianCalendar().getTime());

    } catch (DatatypeConfigurationException | IllegalArgumentException ex) {
      // We return the string value if it's not a valid date time string
      return stringValue;
    }
  }

  private IRI iri(String iri) {
    return data.iri(iri);
  }

  private String shortIri(String iri) {
    return data.shortIri(iri);
  }

  /**
   * Message text is resolved from the template at once; the message is not thrown.
   */
  private void warn(String template, Object... args) {
    messages.add(Message.warning(template, args));
  }

  public static class Builder {
    private List<Model> ontologies = new LinkedList<>();
    private String vocPfx;
    private String id;
    private String label;
    private String lang;
    private String stringMode;

    /**
     * Checks run in order, and the first failing one throws InvalidArgumentException with a
     * resolved message.
     */
    public Owl2SomlConverter build() {
      if (ontologies.isEmpty()) {
        throw new InvalidArgumentException(ErrorMessages.get("arguments.ontologies.missing"));
      }

      // With the "NONE" vocabulary an explicit id is required.
      if (NO_VOC.equals(vocPfx) && id == null) {
        throw new InvalidArgumentException(ErrorMessages.get("arguments.missingIdWithNoneVoc"));
      }

      // stringMode, when given, must be one of STRING_TYPES; the error lists them quoted and
      // comma-separated.
      if (stringMode != null && !Constants.STRING_TYPES.contains(stringMode)) {
        throw new InvalidArgumentException(ErrorMessages.get("arguments.invalidStringMode",
          Constants.STRING_TYPES.stream().collect(Collectors.joining("', '", "'", "'")), stringMode));
      }

      // A lang setting is rejected when strings are plain "string".
      if (StringUtils.isNotBlank(lang) && "string".equals(stringMode)) {
        throw new InvalidArgumentException(ErrorMessages.get("arguments.invalidUseOfLangArg"));
      }

      return new Owl2SomlConverter(this);
    }

    /**
     * Inputs are kept in call order: the first supplies ontology metadata, and later ones override
     * same-named prefixes.
     */
    public Builder ontology(Model ontology) {
      ontologies.add(ontology);
      return this;
    }

    public Builder vocPfx(String vocPfx) {
      this.vocPfx = vocPfx;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder label(String label) {
      this.label = label;
      return this;
    }

    public Builder stringMode(String stringMode) {
      this.stringMode = stringMode;
      return this;
    }

    public Builder lang(String lang) {
      this.lang = lang;
      return this;
    }
  }

  /**
   * Carries the YAML text and the same messages list the converter filled.
   */
  public static class Result {
    private final String schema;
    private final List<Message> messages;

    Result(String schema, List<Message> messages) {
      this.schema = schema;
      this.messages = messages;
    }

    public String getSchema() {
      return schema;
    }

    public List<Message> getMessages() {
      return messages;
    }
  }

  public static class InvalidArgumentException extends RuntimeException {
    private static final long serialVersionUID = 320L;

    private InvalidArgumentException(String message) {
      super(message);
    }
  }

  public static class Message {
    Severity severity;
    String msg;

    Message(Severity severity, String message) {
      this.severity = severity;
      msg = message;
    }

    static Message warning(String template, Object... args) {
      return new Message(Severity.WARN, ErrorMessages.get(template, args));
    }

    @Override
    public String toString() {
      // Renders as the severity name, a colon and the text, for example "WARN: " followed by the
      // message.
      return severity.name() + ": " + msg;
    }

    enum Severity {
      WARN
    }
  }
}
