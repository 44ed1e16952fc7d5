/*
 * Converts a small Turtle ontology in memory through the Owl2SomlConverter builder and checks the
 * SOML text that comes out. The tests show how the id, label, vocabulary prefix, language and
 * string mode options change that text. They also check which builder settings make build or
 * convert throw InvalidArgumentException, and that an inverseOf pointing to an undeclared property
 * produces a warning message.
 */
package com.zenvatra.owl2soml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.platform.owl2soml.Owl2SomlConverter;
import com.zenvatra.platform.owl2soml.Utils;

import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class Owl2SomlConverterTest {

    private static final String ZOO = "@prefix zoo: <http://example.org/zoo#> .\n"
            + "@prefix z: <http://example.org/z#> .\n"
            + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
            + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
            + "<http://example.org/zoo> a owl:Ontology ; rdfs:label \"Zoo ontology\" .\n"
            + "zoo:Animal a owl:Class . zoo:Keeper a owl:Class .\n"
            + "zoo:motto a owl:DatatypeProperty ; rdfs:domain zoo:Keeper .\n"
            + "zoo:feeds a owl:ObjectProperty ; rdfs:domain zoo:Keeper ; rdfs:range zoo:Animal .\n";

    /**
     * Parses the Turtle text with Utils.parseFile under the name zoo.ttl and sets it as the
     * ontology. The options function may then change the builder before build and convert run.
     */
    private static Owl2SomlConverter.Result convert(String ttl, UnaryOperator<Owl2SomlConverter.Builder> options) throws Exception {
        return options.apply(new Owl2SomlConverter.Builder().ontology(Utils.parseFile(ttl, "zoo.ttl"))).build().convert();
    }

    private static String soml(UnaryOperator<Owl2SomlConverter.Builder> options) throws Exception {
        return convert(ZOO, options).getSchema();
    }

    @Test
    void optionsChangeTheSchema() throws Exception {
        // Without options, the schema header takes /soml/zoo and the ontology's rdfs:label,
        // untyped datatype properties get stringOrLangString, and zoo is the vocabulary prefix.
        String dflt = soml(b -> b);
        assertTrue(dflt.contains("id: /soml/zoo\nlabel: Zoo ontology\n"), dflt);
        assertTrue(dflt.contains("range: stringOrLangString"), dflt);
        assertTrue(dflt.contains("vocab_prefix: zoo"), dflt);

        String idLabel = soml(b -> b.id("myzoo").label("My zoo"));
        assertTrue(idLabel.contains("id: /soml/myzoo\nlabel: My zoo\n"), idLabel);

        // vocPfx NONE needs an explicit id, or the conversion is rejected. With an id,
        // vocab_prefix becomes example and classes are written as zoo:Keeper.
        String noVoc = soml(b -> b.vocPfx("NONE").id("zoo"));
        assertTrue(noVoc.contains("vocab_prefix: example") && noVoc.contains("zoo:Keeper:"), noVoc);

        // Choosing z as the vocabulary prefix also sets the id to /soml/z, and zoo classes keep
        // their zoo: prefix.
        String voc = soml(b -> b.vocPfx("z"));
        assertTrue(voc.contains("vocab_prefix: z\n") && voc.contains("id: /soml/z\n") && voc.contains("zoo:Keeper:"), voc);

        assertTrue(soml(b -> b.lang("en")).contains("config:\n  lang: en\n"));
        assertTrue(soml(b -> b.stringMode("langString")).contains("range: langString"));
        // The trailing newline makes sure the range is exactly string and not stringOrLangString.
        assertTrue(soml(b -> b.stringMode("string")).contains("range: string\n"));
    }

    @Test
    void invalidOptionsAreRejected() {
        // Building with no ontology fails, as do an unknown string mode and setting a language
        // together with string mode.
        assertThrows(Owl2SomlConverter.InvalidArgumentException.class, () -> new Owl2SomlConverter.Builder().build());
        assertThrows(Owl2SomlConverter.InvalidArgumentException.class, () -> soml(b -> b.vocPfx("NONE")));
        assertThrows(Owl2SomlConverter.InvalidArgumentException.class, () -> soml(b -> b.stringMode("text")));
        assertThrows(Owl2SomlConverter.InvalidArgumentException.class, () -> soml(b -> b.stringMode("string").lang("en")));
    }

    @Test
    void unknownInverseOfWarnsAndBlankNodePropertiesAreSkipped() throws Exception {
        // fedBy names an undeclared property as its inverse, and an unnamed property points at
        // feeds.
        Owl2SomlConverter.Result result = convert(ZOO
                + "zoo:fedBy a owl:ObjectProperty ; owl:inverseOf zoo:nothing .\n"
                + "[] a owl:ObjectProperty ; owl:inverseOf zoo:feeds .\n", b -> b);
        // The single message is the fedBy warning. The unnamed property adds none, and fedBy is
        // still written to the schema.
        assertEquals(1, result.getMessages().size(), result.getMessages()::toString);
        assertTrue(result.getMessages().get(0).toString().startsWith("WARN: "));
        assertTrue(result.getSchema().contains("fedBy:"));
    }
}
