/*
 * Holds the fixed tables the converter looks up: namespace prefixes, the mapping from datatype
 * short IRIs to SOML scalar names, and sets of IRIs for class types, property types and annotation
 * predicates that are read or skipped. Static fields are initialized in textual order, and every
 * IRI set depends on DEFAULT_PREFIXES already being filled by the static block, because toIri
 * resolves short forms through it. The IRI sets are unmodifiable and the maps are Guava immutable
 * maps.
 */
package com.zenvatra.platform.owl2soml;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.zenvatra.models.Prefixes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

public class Constants {

    private static final ValueFactory vf = SimpleValueFactory.getInstance();

    /**
     * SOML scalar names reused across DATATYPES; STRING_TYPES groups the three string-like ones.
     */
    static final String STRING = "string";
    static final String STRING_OR_LANG_STRING = "stringOrLangString";
    static final String LANG_STRING = "langString";
    private static final String DATE_TIME = "dateTime";
    private static final String DOUBLE = "double";

    static final Set<String> STRING_TYPES = ImmutableSet.of(STRING, LANG_STRING, STRING_OR_LANG_STRING);

    /**
     * Maps each prefix to its namespace and seeds DEFAULT_PREFIXES below; Guava's builder keeps
     * this insertion order and rejects duplicate keys when build() runs.
     */
    static final Map<String, String> PREFIXES = ImmutableMap.<String, String>builder()
                                                            .put("so", "http://www.zenvatra.com/semantic-object/")
                                                            .put("dc", "http://purl.org/dc/elements/1.1/")
                                                            .put("dct", "http://purl.org/dc/terms/")
                                                            .put("owl", "http://www.w3.org/2002/07/owl#")
                                                            .put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
                                                            .put("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
                                                            .put("schema", "http://schema.org/")
                                                            .put("skos", "http://www.w3.org/2004/02/skos/core#")
                                                            .put("swc", "http://schema.semantic-web.at/ppt/")
                                                            .put("vann", "http://purl.org/vocab/vann/")
                                                            .put("xsd", "http://www.w3.org/2001/XMLSchema#")
                                                            .build();
    /**
     * A mutable Prefixes instance, filled from PREFIXES in the static block below.
     */
    static final Prefixes DEFAULT_PREFIXES = new Prefixes();

    static {
        // Must run before the IRI sets further down, since setOfIris and toIri read
        // DEFAULT_PREFIXES; static initializers run top to bottom, so moving this block below them
        // would resolve those names before any prefix is present.
        DEFAULT_PREFIXES.putAll(PREFIXES);
    }

    /* a map to resolve to which GraphQL type will be mapped every value */
    static final Map<String, String> DATATYPES = ImmutableMap.<String, String>builder()
            // XML Schema datatypes
            .put("xsd:string", STRING)
            .put("xsd:double", DOUBLE)
            .put("xsd:float", DOUBLE)
            .put("xsd:boolean", "boolean")
            .put("xsd:byte", "byte")
            .put("xsd:short", "short")
            .put("xsd:int", "int")
            .put("xsd:long", "long")
            .put("xsd:unsignedLong", "unsignedLong")
            .put("xsd:unsignedInt", "unsignedInt")
            .put("xsd:unsignedShort", "unsignedShort")
            .put("xsd:unsignedByte", "unsignedByte")
            .put("xsd:decimal", "decimal")
            .put("xsd:integer", "integer")
            .put("xsd:positiveInteger", "positiveInteger")
            .put("xsd:nonPositiveInteger", "nonPositiveInteger")
            .put("xsd:negativeInteger", "negativeInteger")
            .put("xsd:nonNegativeInteger", "nonNegativeInteger")
            .put("xsd:dateTime", DATE_TIME)
            .put("xsd:dateTimeStamp", DATE_TIME)
            .put("xsd:time", "time")
            .put("xsd:date", "date")
            .put("xsd:gYear", "year")
            .put("xsd:gYearMonth", "yearMonth")
            // RDF and RDFSchema datatypes
            .put("rdfs:Literal", STRING)
            .put("rdf:langString", STRING)
            .put("rdf:PlainLiteral", STRING)
            // schema.org datatypes
            .put("schema:Boolean", "boolean")
            .put("schema:Date", "date")
            .put("schema:DateTime", DATE_TIME)
            .put("schema:Float", DOUBLE)
            .put("schema:Integer", "integer")
            .put("schema:Number", "decimal")
            .put("schema:Text", STRING)
            .put("schema:Time", "time")
            .put("schema:URL", "iri")
            // other datatypes
            .put("rdfs:Resource", "iri")
            .put("xsd:anyURI", "iri")
            .put("fibo-fnd-dt-fd:CombinedDateTime", "dateOrYearOrMonth")
            .build();

    /**
     * Stored as full IRIs built from the short names through DEFAULT_PREFIXES, e.g. "xsd:duration"
     * is joined with the xsd namespace listed above.
     */
    static final Set<IRI> NO_DATATYPES = setOfIris(
            // XML Schema no-datatypes
            "xsd:duration", "xsd:gMonthDay", "xsd:gDay", "xsd:gMonth", "xsd:base64Binary", "xsd:hexBinary",
            "xsd:QName",
            "xsd:NOTATION", "xsd:normalizedString", "xsd:token", "xsd:language", "xsd:Name", "xsd:NCName", "xsd:ID",
            "xsd:IDREF",
            "xsd:IDREFS", "xsd:ENTITY", "xsd:ENTITIES", "xsd:NMTOKEN", "xsd:NMTOKENS",
            // OWL no-datatypes
            "owl:rational", "owl:real"
    );

    /* base classes from where others "derive" */
    static final Set<IRI> CLASSES = setOfIris("rdfs:Class", "owl:Class");

    /* classes that are not converted */
    static final Set<IRI> NO_CLASSES = setOfIris("schema:DataType", "owl:Nothing", "owl:Thing");

    /* classes whose instances are properties */
    static final Set<IRI> PROP_CLASSES = setOfIris("rdf:Property", "owl:AnnotationProperty",
                                                   "owl:DatatypeProperty", "owl:ObjectProperty",
                                                   "owl:FunctionalProperty", "owl:InverseFunctionalProperty",
                                                   "owl:ReflexiveProperty", "owl:IrreflexiveProperty",
                                                   "owl:SymmetricProperty", "owl:AsymmetricProperty",
                                                   "owl:TransitiveProperty");

    /* properties that are not converted */
    static final Set<IRI> NO_PROPS = setOfIris("owl:topObjectProperty", "owl:bottomObjectProperty", "owl:topDataProperty", "owl:bottomDataProperty");

    /* short-iri mappings used to suggest labels */
    static final Set<IRI> LABEL_PROPS = setOfIris("rdfs:label", "skos:prefLabel", "dc:title", "dct:title");

    /* short-iri mappings used to suggest description */
    static final Set<IRI> DESCR_PROPS = setOfIris("rdfs:comment", "skos:definition", "skos:description", "skos:scopeNote", "dc:description", "dct:description");

    /* short-iri mappings used to suggest created info */
    static final Set<IRI> CREATOR_PROPS = setOfIris("dc:creator", "dct:creator");
    /**
     * Single IRIs rather than sets, resolved the same way as the sets.
     */
    static final IRI CREATED_PROPS = toIri("dct:created");
    static final IRI MODIFIED_PROPS = toIri("dct:modified");
    static final IRI VERSION_PROPS = toIri("owl:versionInfo");

    /**
     * Duplicate names collapse in the set, and the result can't be modified.
     */
    private static Set<IRI> setOfIris(String ... args) {
        return Collections.unmodifiableSet(Arrays
                .stream(args)
                .map(Constants::toIri)
                .collect(Collectors.toSet()));
    }

    private static IRI toIri(String string) {
        // Passes the short form through DEFAULT_PREFIXES.toIri and wraps the resulting string as
        // an IRI.
        return vf.createIRI(DEFAULT_PREFIXES.toIri(string));
    }

    /**
     * Matches a single literal dot; Data.gqlName uses it to strip every dot from names.
     */
    static final Pattern ESCAPE_CHARS = Pattern.compile("[.]");

    private Constants() {
        // prevent from being instantiated
    }
}
