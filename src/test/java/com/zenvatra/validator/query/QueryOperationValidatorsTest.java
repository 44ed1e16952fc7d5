/*
 * Tests the operation validators by parsing GraphQL queries and mutations against a schema built
 * from an inline SOML document, then comparing the response's validity and message texts with
 * ErrorMessages entries. One parser is built before all tests. Helpers validate the first parsed
 * operation and pull out the message strings in order. The cases cover ID arguments that are not
 * IRIs, IDs outside an object's regex or prefix, abstract objects, a valid query, a switched-off
 * validator, and IDs nested in where filters and mutations.
 */
package com.zenvatra.validator.query;

import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.OperationValidatorOptions;
import com.zenvatra.models.OperationValidators;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.ValidatorOptions;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.query.Variables;
import com.zenvatra.platform.SomlToGraphQlSchemaConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryOperationValidatorsTest {

    /**
     * Person carries a regex, Pet a prefix and Thing is abstract, and the expected messages below
     * quote these exact values, so editing the schema means editing those strings too.
     */
    private static final SomlSchema SOML = new SomlSchemaParser().parse(String.join("\n",
            "id: /soml/test",
            "prefixes: {ex: \"http://ex.org/\", pet: \"http://ex.org/pet/\"}",
            "specialPrefixes: {vocab_prefix: ex}",
            "objects:",
            "  Person:",
            "    regex: \"^http://ex.org/person/\"",
            "    props: {name: {range: string}, friend: {range: Person, max: inf}}",
            "  Pet: {prefix: \"pet:\"}",
            "  Thing: {kind: abstract}"));
    private static GraphQlQueryParser parser;

    @BeforeAll
    static void setUp() throws Exception {
        // The parser needs the schema converted to GraphQL plus the SOML itself, and every test
        // relies on this having run first.
        parser = new GraphQlQueryParser(new SomlToGraphQlSchemaConverter().convert(SOML), SOML);
    }

    private static OperationResponse validate(String query, OperationValidatorOptions options) {
        // Only the first parsed operation is validated, with empty variables and an empty set in
        // the context.
        return new OperationValidators().validate(parser.parse(query, null, new Variables()).get(0),
                new ValidationContext(SOML, Collections.emptySet(), options));
    }

    private static List<Object> messages(String query) {
        // Each message is cast to Object so the result compares directly with the expected lists,
        // where both order and count must match.
        return validate(query, new OperationValidatorOptions()).getMessages().stream()
                .map(m -> (Object) m.getMessage()).collect(Collectors.toList());
    }

    private static List<Object> idErrors(String id, String path) {
        // A bad ID on Person yields two messages in this order, not-an-IRI and then regex
        // mismatch, both at the same path.
        return Arrays.asList(ErrorMessages.get("arguments.id.notValidIRI", id, path),
                ErrorMessages.get("arguments.id.doesNotMatchRegex", id, "^http://ex.org/person/", path));
    }

    @Test
    void reportsAnIdThatIsNotAnIri() {
        OperationResponse response = validate("{ person(ID: \"not an iri\") { id } }", new OperationValidatorOptions());
        assertFalse(response.isValid());
        // Only the first error is checked, so a later regex message for the same ID does not
        // affect this test.
        assertEquals(ErrorMessages.get("arguments.id.notValidIRI", "not an iri", "person"),
                response.getErrors().get(0).getMessage());
    }

    @Test
    void reportsAnIdOutsideTheRegexOrPrefixOfItsObject() {
        // A well-formed IRI in the wrong namespace fails only the regex check, giving one message,
        // while Pet's prefix is reported as written, "pet:", not expanded.
        assertEquals(Collections.singletonList(ErrorMessages.get("arguments.id.doesNotMatchRegex",
                "http://ex.org/x/1", "^http://ex.org/person/", "person")), messages("{ person(ID: \"http://ex.org/x/1\") { id } }"));
        assertEquals(Collections.singletonList(ErrorMessages.get("arguments.id.doesNotMatchPrefix",
                "http://ex.org/x/1", "pet:", "pet")), messages("{ pet(ID: \"http://ex.org/x/1\") { id } }"));
    }

    @Test
    void reportsAnAbstractObjectWithoutSubTypes() {
        assertEquals(Collections.singletonList(ErrorMessages.get("not.allowed.to.query.abstract.class.without.sub.types",
                "Thing", "thing")), messages("{ thing { id } }"));
    }

    @Test
    void acceptsAValidQuery() {
        OperationResponse response = validate("{ person(ID: \"http://ex.org/person/1\", where: {friend: {ID: [\"http://ex.org/person/2\"]}}) { id name friend { id } } }",
                new OperationValidatorOptions());
        assertTrue(response.isValid());
        assertTrue(response.getMessages().isEmpty());
    }

    @Test
    void aSwitchedOffValidatorReportsNothing() {
        ValidatorOptions.Options off = new ValidatorOptions.Options();
        off.setEnabled(false);
        OperationValidatorOptions options = new OperationValidatorOptions();
        // The validator is switched off by its name as the map key, so the same bad ID that fails
        // the first test now yields no messages.
        options.setOptions(Collections.singletonMap("IdArgumentOperationValidator", off));
        assertTrue(validate("{ person(ID: \"not an iri\") { id } }", options).getMessages().isEmpty());
    }

    @Test
    void checksIdsInFiltersPreconditionsAndNestedWheres() {
        // ids in where filters, at the root and on nested selections; regex filters are skipped
        List<Object> expected = new ArrayList<>(idErrors("bad 1", "person"));
        expected.addAll(idErrors("bad 2", "person/friend"));
        // The value "a b" under RE produces nothing, and the nested friend filter, written with a
        // lowercase id and EQ, is reported at path "person/friend".
        assertEquals(expected, messages("{ person(where: {friend: {ID: [\"bad 1\"]}, name: {RE: \"a b\"}}) { friend(where: {id: {EQ: \"bad 2\"}}) { id } } }"));
        // the where of an update, which is also its precondition, is reported once
        assertEquals(idErrors("bad 3", "update_Person"), messages("mutation { update_Person(where: {ID: [\"http://ex.org/person/1\", \"bad 3\"]}, "
                + "objects: {name: \"n\"}) { person { id } } }"));
        // the where of a nested property change, and the precondition of a nested update
        assertEquals(idErrors("bad 4", "update_Person"), messages("mutation { update_Person(where: {ID: \"http://ex.org/person/1\"}, "
                + "objects: {friend: {where: {ID: [\"bad 4\"]}}}) { person { id } } }"));
        // The ID sits in a where nested inside a property change that also carries a nested person
        // update, yet it is still reported once at the mutation root's path.
        assertEquals(idErrors("bad 5", "update_Person"), messages("mutation { update_Person(where: {ID: \"http://ex.org/person/1\"}, "
                + "objects: {friend: {where: {friend: {ID: [\"bad 5\"]}}, person: {name: \"y\"}}}) { person { id } } }"));
        // an abstract type whose concrete sub types have neither regex nor prefix accepts no id
        assertEquals(ErrorMessages.get("arguments.id.doesNotMatchAnySubType", "http://ex.org/x", "thing"),
                messages("{ thing(ID: \"http://ex.org/x\") { id } }").get(0));
    }
}
