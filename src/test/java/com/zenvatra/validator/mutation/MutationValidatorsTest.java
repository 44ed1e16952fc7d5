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

    private static final SomlSchema SOML = new SomlSchemaParser().parse(String.join("\n",
            "id: /soml/test",
            "prefixes: {ex: \"http://ex.org/\"}",
            "specialPrefixes: {vocab_prefix: ex}",
            "objects:",
            "  Person:",
            "    props: {name: {range: string}, nick: {max: 3}, friend: {range: Person, max: inf}}"));
    private static GraphQlQueryParser parser;

    @BeforeAll
    static void setUp() throws Exception {
        parser = new GraphQlQueryParser(new SomlToGraphQlSchemaConverter().convert(SOML), SOML);
    }

    private static List<Object> messages(String mutation) {
        return new OperationValidators().validate(parser.parse(mutation, null, new Variables()).get(0),
                        new ValidationContext(SOML, Collections.emptySet(), new OperationValidatorOptions()))
                .getMessages().stream().map(m -> (Object) m.getMessage()).collect(Collectors.toList());
    }

    @Test
    void x() {
        System.out.println("XX " + messages("mutation { create_Person(objects: {nick: [\"a\", \"b\", \"c\", \"d\"]}) { person { id } } }"));
        System.out.println("XX " + messages("mutation { create_Person(objects: {nick: [\"a\", \"b\", \"c\", \"a\"]}) { person { id } } }"));
        System.out.println("XX " + messages("mutation { create_Person(objects: {id: \"http://ex.org/p/1\", name: \"n\"}) { person { id } } }"));
        System.out.println("XX " + messages("mutation { update_Person(where: {ID: \"http://ex.org/p/1\"}, objects: {nick: [{value: [\"a\"], replace: true}, {value: [\"b\"]}]}) { person { id } } }"));
        System.out.println("XX " + messages("mutation { update_Person(where: {ID: \"http://ex.org/p/1\"}, objects: {nick: [{value: [\"a\", \"b\", \"c\", \"d\"]}]}) { person { id } } }"));
        System.out.println("XX " + messages("mutation { delete_Person(where: {ID: \"http://ex.org/p/1\"}) { person { id } } }"));
    }
}
