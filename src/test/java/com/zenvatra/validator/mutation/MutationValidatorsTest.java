/*
 * Checks `OperationValidators` on parsed GraphQL mutations against a one-object SOML schema whose
 * `nick` property allows at most 3 values. The mutation text goes through `GraphQlQueryParser`,
 * built once from the converted schema, and the first operation is then validated. Each test
 * compares the list of resulting message texts with `ErrorMessages` entries: value-count limits,
 * mixing replace with other changes of a property, and rdf:type shape checks on create.
 */
package com.zenvatra.validator.mutation;

import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.OperationValidatorOptions;
import com.zenvatra.models.OperationValidators;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.query.Variables;
import com.zenvatra.platform.SomlToGraphQlSchemaConverter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MutationValidatorsTest {

    /**
     * `nick` has no range, only a max of 3; `name` is a string.
     */
    private static final SomlSchema SOML = new SomlSchemaParser().parse(String.join("\n",
            "id: /soml/test",
            "prefixes: {ex: \"http://ex.org/\"}",
            "specialPrefixes: {vocab_prefix: ex}",
            "objects:",
            "  Person:",
            "    props: {name: {range: string}, nick: {max: 3}}"));
    /**
     * The `%s` is replaced by the `objects` value of an update of one fixed person.
     */
    private static final String UPDATE = "mutation { update_Person(where: {ID: \"http://ex.org/p/1\"}, objects: %s) { person { id } } }";
    private static GraphQlQueryParser parser;

    @BeforeAll
    static void setUp() throws Exception {
        // Run once before all tests and shared by every test in the class.
        parser = new GraphQlQueryParser(new SomlToGraphQlSchemaConverter().convert(SOML), SOML);
    }

    private static List<Object> messages(String mutation) {
        // Only the first parsed operation is validated, with an empty set passed to the context.
        return new OperationValidators().validate(parser.parse(mutation, null, new Variables()).get(0),
                        new ValidationContext(SOML, Collections.emptySet(), new OperationValidatorOptions()))
                .getMessages().stream().map(m -> (Object) m.getMessage()).collect(Collectors.toList());
    }

    @Test
    void reportsACreateWithMoreValuesThanTheMax() {
        // Four distinct nicks exceed the max of 3, and the message names `Person.nick` and the
        // limit.
        assertEquals(Collections.singletonList(ErrorMessages.get("mutation.property.values.limit.exceeded", "Person.nick", 3)),
                messages("mutation { create_Person(objects: {type: [\"ex:Person\"], nick: [\"a\", \"b\", \"c\", \"d\"]}) { person { id } } }"));
    }

    @Test
    void countsDistinctValuesOfCreatesAndUpdates() {
        // "a" appears twice, so only 3 distinct values are counted and nothing is reported.
        assertEquals(Collections.emptyList(),
                messages("mutation { create_Person(objects: {type: [\"ex:Person\"], nick: [\"a\", \"b\", \"c\", \"a\"]}) { person { id } } }"));
        // The two update entries together give 4 distinct values, one over the limit.
        assertEquals(Collections.singletonList(ErrorMessages.get("mutation.property.values.limit.exceeded", "Person.nick", 3)),
                messages(String.format(UPDATE, "{nick: [{value: [\"a\", \"b\"]}, {value: [\"c\", \"d\"]}]}")));
        // A delete carries no values, so no limit applies.
        assertEquals(Collections.emptyList(),
                messages("mutation { delete_Person(where: {ID: \"http://ex.org/p/1\"}) { person { id } } }"));
    }

    @Test
    void reportsAReplaceMixedWithOtherChangesOfAProperty() {
        // A `replace` entry next to another entry for the same property is reported with the
        // mutation and property names.
        assertEquals(Collections.singletonList(ErrorMessages.get("not.allowed.to.mix.update.and.replace", "update_Person", "nick")),
                messages(String.format(UPDATE, "{nick: [{value: [\"a\"], replace: true}, {value: [\"b\"]}]}")));
        // A single replace entry on its own is allowed.
        assertEquals(Collections.emptyList(), messages(String.format(UPDATE, "{nick: [{value: [\"a\"], replace: true}]}")));
    }

    @Test
    void reportsACreateThatDoesNotMeetItsType() {
        // Without a type and without an id, the no-id form of the shape message is used.
        assertEquals(Collections.singletonList(ErrorMessages.get("sotype.violation.shapeNotMet_noId", "Person", "rdf:type", "['ex:Person']")),
                messages("mutation { create_Person(objects: {name: \"n\"}) { person { id } } }"));
        // With an id, the message includes that IRI; the type `ex:Other` does not meet the
        // expected `ex:Person`.
        assertEquals(Collections.singletonList(ErrorMessages.get("sotype.violation.shapeNotMet", "http://ex.org/p/1", "Person", "rdf:type", "['ex:Person']")),
                messages("mutation { create_Person(objects: {id: \"http://ex.org/p/1\", type: [\"ex:Other\"]}) { person { id } } }"));
    }
}
