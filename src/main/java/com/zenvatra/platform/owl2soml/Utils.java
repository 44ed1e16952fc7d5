/*
 * Static helpers for the converter. They parse RDF with the format chosen from the file name, give
 * the filter predicates applied to statements and IRIs when querying the model, and offer small
 * string and map helpers for building the SOML output. The class filters reject IRIs found in
 * Constants.NO_CLASSES or in a datatype IRI set that is built once, at class load, from the keys
 * of Constants.DATATYPES.
 */
package com.zenvatra.platform.owl2soml;

import static com.zenvatra.platform.owl2soml.Constants.DEFAULT_PREFIXES;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

public class Utils {
    private static final ValueFactory vf = SimpleValueFactory.getInstance();
    private static final Pattern TRAILING_DOT = Pattern.compile("\\.$");
    /**
     * Declared after vf because createDatatypeIriSet uses vf::createIRI. Placed above it, vf would
     * still be null during class initialization and the method reference would throw.
     */
    private static final Set<IRI> DATATYPE_IRIS = createDatatypeIriSet();
    private static final Pattern MULTILINE_EMPTY_BLOCK = Pattern.compile("\\{\\s*}");

    static final IRI RDF_TYPE = SimpleValueFactory.getInstance()
                                                  .createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");

    public static Model parseFile(String content, String fileName) throws IOException {
        // Unrecognized file extensions fall back to Turtle instead of failing.
        RDFFormat rdfFormat = Rio.getParserFormatForFileName(fileName).orElse(RDFFormat.TURTLE);
        // A fixed base IRI resolves any relative IRIs in the content.
        return Rio.parse(new StringReader(content), "http://example.com", rdfFormat);
    }

    public static Model parseFile(InputStream content, String fileName) throws IOException {
        RDFFormat rdfFormat = Rio.getParserFormatForFileName(fileName).orElse(RDFFormat.TURTLE);
        return Rio.parse(content, "http://example.com", rdfFormat);
    }

    static Predicate<Statement> objectsAreEnStrings() {
        return statement -> {
            // Non-literal objects are rejected here, before isEnLiteral casts the object to
            // Literal.
            if (statement.getObject() instanceof Literal && isEnLiteral(statement)) {
                return true;
            } else {
                return false;
            }
        };
    }

    private static boolean isEnLiteral(Statement statement) {
        // A literal without a language tag defaults to "en" and counts as English. Tags are
        // lowercased and matched by prefix, so "EN-US" gives "en-us" and passes, while "de" fails.
        return ((Literal) statement.getObject()).getLanguage().orElse("en").toLowerCase().startsWith("en");
    }

    static Predicate<Statement> subjectsAreIris() {
        return statement -> statement.getSubject() instanceof IRI;
    }

    static Predicate<Statement> objectsAreIris() {
        return statement -> statement.getObject() instanceof IRI;
    }

    static Predicate<Statement> subjectsAreValidClasses() {
        return statement -> valueIsValidClass(statement.getSubject());
    }

    static Predicate<Statement> objectsAreValidClasses() {
        return statement -> valueIsValidClass(statement.getObject());
    }

    private static boolean valueIsValidClass(Value value) {
        // A valid class must be an IRI that is neither excluded nor a known datatype; blank nodes
        // and literals fail the first check.
        return value instanceof IRI && iriIsNotExcludedClass(((IRI) value)) && iriIsNotDatatype((IRI) value);
    }

    private static boolean iriIsNotDatatype(IRI iri) {
        return !DATATYPE_IRIS.contains(iri);
    }

    private static boolean iriIsNotExcludedClass(IRI iri) {
        return !Constants.NO_CLASSES.contains(iri);
    }

    static Predicate<IRI> isExcludedProp() {
        return Constants.NO_PROPS::contains;
    }

    static Function<String, String> removeTrailingDots() {
        // The pattern is anchored at the end, so each call removes only the final dot: "Text."
        // becomes "Text" and "Text.." becomes "Text.".
        return str -> TRAILING_DOT.matcher(str).replaceAll("");
    }

    static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        // Null values leave the key out entirely, so absent attributes never appear in the output
        // map.
        if (value != null) {
            map.put(key, value);
        }
    }

    static String singleLinedEmptyBlocks(String yaml) {
        // \s also matches newlines, so a block like "{" followed by a newline and spaces and then
        // "}" collapses to "{}".
        return MULTILINE_EMPTY_BLOCK.matcher(yaml).replaceAll("{}");
    }

    private static Set<IRI> createDatatypeIriSet() {
        // Each key is read as prefix:local. A key whose part before the first colon is not a
        // default prefix is dropped, and the rest are expanded to full IRIs. For example, "p:x" is
        // kept only if "p" is in DEFAULT_PREFIXES.
        return Constants.DATATYPES.keySet()
                                  .stream()
                                  .filter(str -> DEFAULT_PREFIXES.containsKey(str.split(":")[0]))
                                  .map(DEFAULT_PREFIXES::toIri)
                                  .map(vf::createIRI)
                                  .collect(Collectors.toSet());
    }

    /**
     * Not instantiable; only the static members are meant for use.
     */
    private Utils() {}
}
