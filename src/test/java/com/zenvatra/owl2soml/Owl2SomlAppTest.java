/*
 * Launches the owl2soml program as a child process inside a per-test temporary directory and
 * checks its combined output and exit code. Each test writes its input files, calls run, and
 * asserts on out and exitCode, which each run overwrites. The tests cover conversion of Turtle and
 * RDF/XML ontologies into one schema, schema validation, SHACL export, and argument errors.
 */
package com.zenvatra.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in its own JVM, as it ends with System.exit on errors.
 */
class Owl2SomlAppTest {

    /**
     * Shared header for the schema tests: id, the ex prefix, and the vocabulary prefix and IRI
     * pointing to it.
     */
    private static final String HEAD = "id: /soml/shop\nprefixes: {ex: \"http://example.org/shop#\"}\n"
            + "specialPrefixes: {vocab_prefix: ex, vocab_iri: \"http://example.org/shop#\"}\n";

    /**
     * JUnit gives each test a fresh directory, and run uses it as the working directory, so
     * relative file names in args resolve there.
     */
    @TempDir
    Path dir;

    private int exitCode;
    private String out;

    /**
     * Builds the command java -cp <class path> <main class> <args>, using the java binary of the
     * running JVM from java.home.
     */
    private void run(String... args) throws Exception {
        String classPath = System.getProperty("java.class.path");
        // a launcher may load the tests through its own class loader instead of the class path
        if (getClass().getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs()) {
                // toURI turns escaped URL characters such as spaces back into a usable file path.
                classPath += File.pathSeparator + new File(url.toURI());
            }
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath, Owl2SomlApp.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so out holds messages from both streams.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe buffer cannot block
        // while the test waits on it.
        out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }

    private void write(String file, String content) throws Exception {
        Files.write(dir.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void convertsTurtleAndRdfXmlIntoOneValidSchema() throws Exception {
        // The ontology has a subclass, a restriction on feeds, a datatype property with a domain,
        // and fedBy declared as the inverse of feeds.
        write("zoo.ttl", "@prefix zoo: <http://example.org/zoo#> .\n"
                + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
                + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
                + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                + "<http://example.org/zoo> a owl:Ontology ; rdfs:label \"Zoo\" .\n"
                + "zoo:Animal a owl:Class . zoo:Mammal a owl:Class ; rdfs:subClassOf zoo:Animal .\n"
                + "zoo:Keeper a owl:Class ; rdfs:subClassOf [ a owl:Restriction ; owl:onProperty zoo:feeds ; owl:someValuesFrom zoo:Animal ] .\n"
                + "zoo:age a owl:DatatypeProperty ; rdfs:domain zoo:Animal ; rdfs:range xsd:integer .\n"
                + "zoo:feeds a owl:ObjectProperty ; rdfs:range zoo:Animal .\n"
                + "zoo:fedBy a owl:ObjectProperty ; owl:inverseOf zoo:feeds ; rdfs:domain zoo:Animal ; rdfs:range zoo:Keeper .\n");
        // A second input in RDF/XML adds the Cage class, so the schema must merge both files.
        write("cage.rdf", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">"
                + "<owl:Class rdf:about=\"http://example.org/zoo#Cage\"/></rdf:RDF>");
        // -i takes several files before the next option.
        run("-i", "zoo.ttl", "cage.rdf", "-o", "zoo.yaml");
        // Passing out as the failure message shows the program's output when the assertion breaks.
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Schema saved to zoo.yaml") && out.contains("Schema is valid!"), out);
        String soml = new String(Files.readAllBytes(dir.resolve("zoo.yaml")), StandardCharsets.UTF_8);
        // Cage comes from the RDF/XML file, Mammal from the Turtle file, and the inverse link is
        // written as inverseOf: fedBy.
        assertTrue(soml.contains("  Cage:") && soml.contains("  Mammal:") && soml.contains("inverseOf: fedBy"), soml);
    }

    @Test
    void validatesSchemas() throws Exception {
        // A well-formed schema exits with 0 and reports it is valid.
        write("ok.yaml", HEAD + "objects: {Product: {props: {price: {range: decimal}}}}");
        run("-v", "ok.yaml");
        assertEquals(0, exitCode, out);
        assertTrue(out.contains("Schema is valid!"), out);

        // The lowercase object name and the undefined range Maker both appear quoted in the
        // report. No exit code is asserted here.
        write("bad.yaml", HEAD + "objects: {product: {props: {madeBy: {range: Maker}}}}");
        run("-v", "bad.yaml");
        assertTrue(out.contains("Schema is not valid") && out.contains("'product'") && out.contains("'Maker'"), out);

        // A and B inherit each other, and the report names the cycle as B of A.
        write("loop.yaml", HEAD + "objects: {A: {kind: abstract, inherits: B}, B: {kind: abstract, inherits: A}}");
        run("-v", "loop.yaml");
        assertTrue(out.contains("Schema is not valid") && out.contains("B of A"), out);

        // Text that is not valid YAML makes the program exit with 1.
        write("text.yaml", "id: [unclosed\n  : :\n");
        run("-v", "text.yaml");
        assertEquals(1, exitCode);
        assertTrue(out.contains("Schema is not parsable"), out);
    }

    @Test
    void writesShaclShapes() throws Exception {
        // Product covers cardinalities, a pattern, a decimal range with a lower bound, a value
        // list, a reference to Maker, and two language rules. Maker has only an IRI regex. The
        // Java source writes four backslashes, and the YAML double quotes turn them into two
        // characters, so the stored pattern holds one backslash before t.
        write("shop.yaml", HEAD + "objects:\n"
                + "  Product: {props: {title: {min: 1, pattern: \"^[A-Z]\"}, price: {range: decimal, minInclusive: 0},"
                + " color: {max: 3, valuesIn: [red, green]}, madeBy: {range: Maker},"
                + " summary: {range: stringOrLangString, lang: {validate: \"en,de,NONE,UNIQ\"}},"
                + " label: {range: stringOrLangString, max: inf, lang: {validate: \"ALL(en,NONE)\"}}}}\n"
                + "  Maker: {regex: \"^http://x/[^\\\\t]+$\"}\n");
        // -shacl writes the shapes file next to the validation run.
        run("-v", "shop.yaml", "-shacl", "shapes.ttl");
        assertEquals(0, exitCode, out);
        Model shapes;
        try (InputStream in = new FileInputStream(dir.resolve("shapes.ttl").toFile())) {
            shapes = Rio.parse(in, "", RDFFormat.TURTLE);
        }
        // The export holds four node shapes.
        assertEquals(4, shapes.filter(null, RDF.TYPE, SHACL.NODE_SHAPE).size());
        // Counts are written as integer literals, which is why the expected values are BigInteger.
        assertTrue(shapes.contains(null, SHACL.MIN_COUNT, Values.literal(BigInteger.ONE)));
        assertTrue(shapes.contains(null, SHACL.MAX_COUNT, Values.literal(BigInteger.valueOf(3))));
        assertTrue(shapes.contains(null, SHACL.DATATYPE, Values.iri("http://www.w3.org/2001/XMLSchema#decimal")));
        assertTrue(shapes.contains(null, SHACL.PATTERN, Values.literal("^[A-Z]")));
        // a shape with a regex and no properties ends its statement, and backslashes survive
        assertTrue(shapes.contains(null, SHACL.PATTERN, Values.literal("^http://x/[^\\t]+$")));
        // valuesIn, minInclusive and the Maker range produce sh:in, sh:minInclusive and sh:node
        // statements.
        assertFalse(shapes.filter(null, SHACL.IN, null).isEmpty());
        assertFalse(shapes.filter(null, SHACL.MIN_INCLUSIVE, null).isEmpty());
        assertFalse(shapes.filter(null, SHACL.NODE, null).isEmpty());
        // a qualified rule names its value shape itself, not a list
        Set<Resource> untaggedRules = shapes.filter(null, SHACL.QUALIFIED_VALUE_SHAPE, null).stream()
                .filter(rule -> shapes.contains((Resource) rule.getObject(), SHACL.DATATYPE, XSD.STRING))
                .map(Statement::getSubject).collect(Collectors.toSet());
        // UNIQ with NONE allows one untagged summary, ALL(en,NONE) asks for one untagged label
        assertTrue(untaggedRules.stream().anyMatch(rule -> shapes.contains(rule, SHACL.QUALIFIED_MAX_COUNT, Values.literal(BigInteger.ONE))));
        assertTrue(untaggedRules.stream().anyMatch(rule -> shapes.contains(rule, SHACL.QUALIFIED_MIN_COUNT, Values.literal(BigInteger.ONE))));
    }

    @Test
    void argumentErrorsPrintTheMessageAndExit() throws Exception {
        // With no arguments the program prints why, followed by the usage text, and exits with 1.
        run();
        assertEquals(1, exitCode);
        assertTrue(out.contains("Either -v or -i should be present") && out.contains("usage: java -jar owl2soml.jar"), out);

        // -i without -o is rejected before any file is read, since zoo.ttl does not exist yet.
        run("-i", "zoo.ttl");
        assertEquals(1, exitCode);
        assertTrue(out.contains("Please provide output file") && out.contains("usage:"), out);

        write("zoo.ttl", "<http://example.org/zoo> a <http://www.w3.org/2002/07/owl#Ontology> .");
        // An unknown -stringMode value is reported quoted, with no stack trace in the output.
        run("-i", "zoo.ttl", "-o", "zoo.yaml", "-stringMode", "text");
        assertEquals(1, exitCode);
        assertTrue(out.contains("'text'") && !out.contains("Exception"), out);
    }
}
