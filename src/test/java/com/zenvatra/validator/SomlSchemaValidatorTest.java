/*
 * Runs SOML schema checks, both the combined `SomlSchemaValidator` and each validator on its own,
 * against small inline schemas. Every body is appended to a fixed header of id and prefixes before
 * parsing, and `withHead` instead edits that header and parses it with no body. A helper either
 * requires a failure or requires a valid result that still carries warnings. The combined
 * validator is shown to merge the reports of several validators into one response and to stop
 * after a fatal inheritance loop.
 */
package com.zenvatra.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import org.junit.jupiter.api.Test;

class SomlSchemaValidatorTest {

    /**
     * Declares the `ex` prefix as the vocabulary prefix and IRI; the bodies below use `zz:` as a
     * prefix this header never declares.
     */
    private static final String HEAD = "id: /soml/t\nprefixes: {ex: \"http://ex.org/\"}\n"
            + "specialPrefixes: {vocab_prefix: ex, vocab_iri: \"http://ex.org/\"}\n";

    private static SomlSchema parse(String body) {
        return new SomlSchemaParser().parse(HEAD + body);
    }

    /**
     * Only the edited header is parsed, with no objects.
     */
    private static SomlSchema withHead(String part, String replacement) {
        return new SomlSchemaParser().parse(HEAD.replace(part, replacement));
    }

    private static void assertFails(SchemaValidator validator, String body) {
        assertFalse(validator.validate(parse(body)).isValid(),
                () -> validator.getClass().getSimpleName() + " accepted " + body);
    }

    private static void assertWarns(SchemaValidator validator, String body) {
        OperationResponse response = validator.validate(parse(body));
        // A warning case must still be valid, so an error would fail the test just as no warning
        // would.
        assertTrue(response.isValid() && response.hasWarnings(),
                () -> validator.getClass().getSimpleName() + " gave " + response + " for " + body);
    }

    @Test
    void mergesAllRegisteredValidatorsAndStopsAfterAnInheritanceLoop() {
        SomlSchemaValidator validator = new SomlSchemaValidator();
        // A schema with a self-referencing multi-valued property yields no messages at all, not
        // even warnings.
        assertTrue(validator.validateSchema(parse(
                "objects: {Person: {props: {age: {range: int}, knows: {range: Person, max: inf}}}}")).getMessages().isEmpty());
        // a key written with the vocabulary prefix is keyed by the simple name the extensions use
        assertTrue(validator.validateSchema(parse("objects: {\"ex:Magazine\": {props: {issue: {range: int}}}}")).isValid());

        // two validators (names, ranges) report into one response
        OperationResponse invalid = validator.validateSchema(parse("objects: {person: {props: {p: {range: Martian}}}}"));
        // The lowercase object name and the unknown range `Martian` each give one error.
        assertEquals(2, invalid.getErrors().size(), invalid::toString);

        // "c" would be an error for NamesValidator, but nothing runs after the fatal loop
        OperationResponse loop = validator.validateSchema(parse(
                "objects: {A: {kind: abstract, inherits: B}, B: {kind: abstract, inherits: A}, c: {}}"));
        assertFalse(loop.isValid());
        // The A–B loop gives two messages and both are fatal.
        assertEquals(2, loop.getMessages().size(), loop::toString);
        assertTrue(loop.getMessages().stream().allMatch(OperationResponse.OperationMessage::isFatal));

        assertFalse(validator.validateSchema(parse("objects: {A: {inherits: Missing}}")).isValid());
    }

    @Test
    void objectAndHierarchyRules() {
        // `A` is not abstract, yet `B` inherits from it.
        assertFails(new ObjectKindValidator(), "objects: {A: {}, B: {inherits: A}}");
        assertFails(new SystemTypesInheritanceValidator(), "objects: {A: {inherits: Nameable}}");
        // An abstract object that nothing inherits only warns.
        assertWarns(new ObjectHierarchyValidator(), "objects: {A: {kind: abstract}}");
        // The name property may hold many values.
        assertFails(new ObjectNameCardinalityValidator(), "objects: {A: {name: t, props: {t: {max: inf}}}}");
        // The name property's range is an object type, not a scalar.
        assertFails(new ObjectNameTypeValidator(), "objects: {A: {name: b, props: {b: {range: A, min: 1}}}}");
        // `B` names `t2` as its name while its parent `A` names `t1`.
        assertFails(new ObjectNameValidator(),
                "objects: {A: {kind: abstract, name: t1, props: {t1: {min: 1}, t2: {min: 1}}}, B: {inherits: A, name: t2}}");
        assertFails(new ObjectTypePropMappingValidator(), "objects: {A: {typeProp: ex:kind}}");
        // Two objects share one RDF type; the next case uses an undeclared prefix.
        assertFails(new ObjectTypeValidator(), "objects: {A: {type: ex:X}, B: {type: ex:X}}");
        assertFails(new ObjectTypeValidator(), "objects: {A: {type: zz:X}}");
    }

    @Test
    void namingPrefixIdAndVersionRules() {
        NamesValidator names = new NamesValidator();
        // Failing cases: a lowercase object name, a capitalised prop, a prop called `name`, and an
        // undeclared prefix on a prop.
        assertFails(names, "objects: {person: {}}");
        assertFails(names, "objects: {A: {props: {Age: {}}}}");
        assertFails(names, "objects: {A: {props: {name: {}}}}");
        assertFails(names, "objects: {A: {props: {zz:p: {}}}}");
        // The header gains the prefixes "1a" and "http"; together they give exactly one error and
        // one warning.
        OperationResponse prefixes = new PrefixesValidator().validate(withHead("{ex:", "{\"1a\": \"http://y.org/\", http: \"http://x.org/\", ex:"));
        assertEquals(1, prefixes.getErrors().size(), prefixes::toString);
        assertEquals(1, prefixes.getWarnings().size(), prefixes::toString);
        assertFalse(new SomlIdValidator().validate(withHead("/soml/t", "\"bad id!\"")).isValid());
        // A version containing a space fails.
        assertFails(new VersionInfoValidator(), "versionInfo: \"v1 x\"");
        SomlSchema trimmed = parse("versionInfo: \" 1.2-beta \"");
        assertTrue(new VersionInfoValidator().validate(trimmed).isValid());
        // Parsing trims the surrounding spaces, so the stored version is "1.2-beta".
        assertEquals("1.2-beta", trimmed.getVersionInfo());
    }

    @Test
    void propertyRules() {
        // min above max; in the second case the child raises the parent's max from 2 to 5.
        assertFails(new PropertyCardinalityValidator(), "objects: {A: {props: {p: {min: 3, max: 2}}}}");
        assertFails(new PropertyCardinalityValidator(),
                "objects: {A: {kind: abstract, props: {p: {max: 2}}}, B: {inherits: A, props: {p: {max: 5}}}}");
        // Each case is contradictory: lengths of 5 to 2, an inclusive range of 5 to 2, "x" listed
        // as a value of an int, and a child range that clashes with its parent's.
        assertFails(new PropertyConstraintsValidator(), "objects: {A: {props: {p: {range: string, minLength: 5, maxLength: 2}}}}");
        assertFails(new PropertyConstraintsValidator(), "objects: {A: {props: {p: {range: int, minInclusive: 5, maxInclusive: 2}}}}");
        assertFails(new PropertyConstraintsValidator(), "objects: {A: {props: {p: {range: int, valuesIn: [1, x]}}}}");
        assertFails(new PropertyConstraintsValidator(), "objects: {A: {kind: abstract, props: {p: {range: int, "
                + "minExclusive: 5}}}, B: {inherits: A, props: {p: {range: int, maxInclusive: 5}}}}");
        // The child turns off symmetric where the parent sets it.
        assertFails(new PropertyInheritanceValidator(),
                "objects: {A: {kind: abstract, props: {p: {range: A, symmetric: true}}}, B: {inherits: A, props: {p: {symmetric: false}}}}");
        assertFails(new PropertyOntologyCharacteristicsValidator(), "objects: {A: {props: {p: {range: A, inverseOf: q}}}}");
        assertFails(new PropertyRangeValidator(), "objects: {A: {props: {p: {range: Martian}}}}");
        // A range check on a scalar range fails, as does a child changing the range from string to
        // int.
        assertFails(new PropertyRangeValidator(), "objects: {A: {props: {p: {range: string, rangeCheck: true}}}}");
        assertFails(new PropertyRangeValidator(),
                "objects: {A: {kind: abstract, props: {p: {range: string}}}, B: {inherits: A, props: {p: {range: int}}}}");
        assertFails(new PropertyRdfPropValidator(), "objects: {A: {props: {p: {rdfProp: \"zz:p\"}}}}");
        // The second case uses inverseAlias on a top-level property.
        assertFails(new PropertyRdfPropValidator(), "properties: {p: {rdfProp: \"ex:p\", inverseAlias: q}}");
        assertFails(new PropertyRegexValidator(), "objects: {A: {props: {p: {range: string, pattern: \"[a-\"}}}}");
        // The pattern "[a-" does not compile and fails, while a valid pattern on an int only
        // warns.
        assertWarns(new PropertyRegexValidator(), "objects: {A: {props: {p: {range: int, pattern: \"^a\"}}}}");
        // a child may set a prefix or pattern where its parent sets none
        assertTrue(new PropertyRegexValidator().validate(parse("objects: {A: {kind: abstract, props: {p: {}}}, "
                + "B: {inherits: A, props: {p: {prefix: \"http://x/\", pattern: \"^a\"}}}}")).isValid());
        // A custom scalar type declared under `types` fails.
        assertFails(new ScalarTypesValidator(), "types: {money: {rdf: xsd:decimal}}");
        // The search config on a string prop only warns.
        assertWarns(new SearchConfigValidator(), "objects: {A: {props: {p: {range: string, search: {index: yes}}}}}");
    }
}
