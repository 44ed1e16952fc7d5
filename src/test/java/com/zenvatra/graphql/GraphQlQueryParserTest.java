/*
 * Parses GraphQL text against a GraphQL schema converted from a small SOML library schema, then
 * checks the resulting operation models. The checks cover query arguments and selections, where
 * filters from inline literals and from variables, create, update and delete mutations, error
 * messages with their locations, the standalone validator, statistics-driven filter rewrites and
 * costs, and argument parser registration. Both schemas are built once before all tests into
 * static fields that every parse reads. Expected filters are compared through the toString text of
 * the parsed expression trees.
 */
package com.zenvatra.graphql;

import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParser;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.argument.DefaultArgumentConverter;
import com.zenvatra.graphql.parser.argument.DefaultArgumentConverterFactory;
import com.zenvatra.graphql.parser.argument.optimization.FilterComplexityAnalyzer;
import com.zenvatra.graphql.parser.argument.optimization.RepoStatistics;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.GraphQlValidator;
import com.zenvatra.graphql.validator.ValidatedQuery;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.PassThroughInputValueConverter;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.query.Variables;
import com.zenvatra.platform.SomlToGraphQlSchemaConverter;
import com.zenvatra.sparql.Rdf4jInputValueConverter;

import graphql.GraphQLError;
import graphql.schema.GraphQLSchema;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphQlQueryParserTest {

    /**
     * Book has two int properties, one of them with an underscore in its name, a multi-valued
     * string-or-langString desc and a multi-valued author of range Person. The abstract Agent with
     * Writer inheriting it feeds the type-filter case in the where-rewrite test.
     */
    private static final String SOML = String.join("\n",
            "id: /soml/library",
            "prefixes:",
            "  ex: \"http://example.com/\"",
            "specialPrefixes:",
            "  vocab_prefix: ex",
            "objects:",
            "  Book:",
            "    props:",
            "      title: {min: 1}",
            "      year: {range: int}",
            "      box_office: {range: int}",
            "      desc: {range: stringOrLangString, max: inf}",
            "      author: {range: Person, max: inf}",
            "  Person:",
            "    props:",
            "      name: {}",
            "      age: {range: int}",
            "  Agent: {kind: abstract, props: {name: {}}}",
            "  Writer: {inherits: Agent, props: {pen: {}}}",
            "");

    /**
     * Mixes AND, OR, a nested author.name IN and a top-level NOT. The variables test builds the
     * same filter as maps, so both inputs must give WHERE_PARSED.
     */
    private static final String WHERE = "{AND: [{title: {EQ: \"T\"}}, {OR: [{year: {GT: 2000}}, "
            + "{author: {name: {IN: [\"A\", \"B\"]}}}]}], NOT: {year: {EQ: 1999}}}";
    /**
     * Every single comparison gains a COLLECTION wrapper, and the top-level AND and NOT end up as
     * a COLLECTION of terms. The author branch and the year under NOT are wrapped in EXISTS, while
     * the title and OR-level year comparisons are not.
     */
    private static final String WHERE_PARSED = "{COLLECTION: [{AND: [{title: {COLLECTION: [{EQ: T}]}}, "
            + "{OR: [{year: {COLLECTION: [{GT: 2000}]}}, {EXISTS: [{author: {COLLECTION: [{name: {COLLECTION: "
            + "[{IN: [A, B]}]}}]}}]}]}]}, {NOT: [{EXISTS: [{year: {COLLECTION: [{EQ: 1999}]}}]}]}]}";

    /**
     * Assigned only in convertSchema, before any test runs.
     */
    private static SomlSchema soml;
    private static GraphQLSchema gql;

    /**
     * Runs once per class, so the SOML parse and GraphQL conversion are shared by every test; the
     * parsers below need both schemas.
     */
    @BeforeAll
    static void convertSchema() throws Exception {
        soml = new SomlSchemaParser().parse(SOML);
        gql = new SomlToGraphQlSchemaConverter().convert(soml);
    }

    /**
     * Passes null as the second argument of parse and fails the test unless the document yields
     * exactly one operation.
     */
    private Operation parse(String text, Variables variables) {
        List<Operation> operations = new GraphQlQueryParser(gql, soml).parse(text, null, variables);
        assertEquals(1, operations.size());
        return operations.get(0);
    }

    /**
     * Looks only at direct child selections; the AssertionError lists the children that exist, so
     * a missing field shows what was parsed instead.
     */
    private static Selectable selection(Selectable parent, String name) {
        return parent.getSelections().stream().filter(Selectable.byName(name)).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + parent.getSelections()));
    }

    @Test
    void queryParsesToQueryWithArgumentsSelectionsAndWhereSelections() {
        // Combines ID, where, orderBy, limit, offset and an extra lang argument with a named
        // fragment spread and a nested author field that has its own limit.
        Operation op = parse("{ book(ID: \"http://example.com/b1\", where: " + WHERE + ", orderBy: {title: ASC},"
                + " limit: 5, offset: 2, lang: \"en\") { id title ...f author(limit: 1) { name } } }"
                + " fragment f on Book { year }", new Variables());
        assertInstanceOf(Query.class, op);
        assertEquals("Book", ((Query) op).getReturnType());
        Arguments args = op.getArguments();
        // A single ID string is read back as a one-element list.
        assertEquals(Collections.singletonList("http://example.com/b1"), args.getId().get());
        assertEquals(WHERE_PARSED, args.getWhere().get().toString());
        assertEquals("[title/ASC]", args.getOrder().get().toString());
        // Limit and offset come back as Long values, so int literals would not match.
        assertEquals(5L, args.getLimit().get());
        assertEquals(2L, args.getOffset().get());
        // lang has no dedicated getter and is read by its name.
        assertEquals("en", args.get("lang"));
        assertEquals(1L, selection(op, "author").getArguments().getLimit().get());
        // year is only selected through fragment f, yet it is found as a direct child of book;
        // selection throws if the spread was not merged.
        selection(op, "year");
        // the where on author.name gets the where-selection chain author -> name
        Selectable author = op.getWhereSelections().stream().filter(Selectable.byName("author")).findFirst().get();
        // The where selection for author carries its own where-selection child, name, mirroring
        // the author.name path in the filter.
        assertEquals(Collections.singletonList("name"),
                author.getWhereSelections().stream().map(Selectable::getName).collect(Collectors.toList()));
        assertEquals(1, op.getLocation().getLine());
        // an inline fragment without a type condition reads against the parent type
        selection(parse("{ book { id ... @include(if: true) { year } } }", new Variables()), "year");
    }

    @Test
    void whereFromVariablesParsesToTheSameFilter() {
        // LinkedHashMap keeps AND before NOT, the same order the literal WHERE has, so the
        // toString comparison with WHERE_PARSED holds.
        Map<String, Object> where = new LinkedHashMap<>();
        where.put("AND", Arrays.asList(map("title", map("EQ", "T")), map("OR", Arrays.asList(
                map("year", map("GT", 2000)), map("author", map("name", map("IN", Arrays.asList("A", "B"))))))));
        where.put("NOT", map("year", map("EQ", 1999)));
        // The variable type Book_Where_Multi comes from the generated GraphQL schema.
        Operation op = parse("query Q($w: Book_Where_Multi) { book(where: $w) { id } }", new Variables("w", where));
        assertEquals(WHERE_PARSED, op.getArguments().getWhere().get().toString());
    }

    @Test
    void mutationsParseToTheirClassesFromInlineObjectsAndVariables() {
        Operation create = parse("mutation { create_Book(objects: [{title: \"T\", year: 2001, "
                + "author: [{person: {name: \"P\"}}]}, {title: \"U\"}]) { book { id } } }", new Variables());
        assertInstanceOf(CreateMutation.class, create);
        List<Change> changes = create.getArguments().getChanges().get();
        // two books and the nested person
        assertEquals(3, changes.size());
        // Property change names follow the key order of the input object.
        assertEquals(Arrays.asList("title", "year", "author"), names(changes.get(0)));
        // The change at index 1 is the nested person, so a nested object's change comes right
        // after its parent and before the next listed book.
        assertEquals("P", changes.get(1).getChanges().get(0).getValue());
        // a nested object's own id names its change and is no property of it
        Change person = parse("mutation { create_Book(objects: {title: \"T\", author: {person: {id: \"http://example.com/p9\", "
                + "name: \"P\"}}}) { book { id } } }", new Variables()).getArguments().getChanges().get().get(1);
        // The explicit id becomes the change id, and only name is left as a property change.
        assertEquals("http://example.com/p9", person.getId());
        assertEquals(Collections.singletonList("name"), names(person));

        // author is given as a list of ids objects that refer to an existing person, so no nested
        // change is created.
        Map<String, Object> book = map("title", "V");
        book.put("author", Collections.singletonList(map("ids", Collections.singletonList("http://example.com/p1"))));
        Operation fromVariable = parse("mutation M($data: [Book_Create_Input!]) { create_Book(objects: $data) "
                + "{ book { id } } }", new Variables("data", Arrays.asList(map("title", "U"), book)));
        changes = fromVariable.getArguments().getChanges().get();
        // Two changes only: the book with an ids reference adds no change of its own for the
        // person.
        assertEquals(2, changes.size());
        assertEquals(Arrays.asList("title", "author"), names(changes.get(1)));
        // The author property change of the second book holds the referenced IRI as its value.
        assertEquals("http://example.com/p1", changes.get(1).getChanges().get(1).getValue());

        // One update combining a shared where, a desc patch with value and lang, and an author
        // entry with both ids and its own where.
        Operation update = parse("mutation { update_Book(where: {year: {LT: 2000}}, objects: {year: 2000, "
                + "desc: [{patch: {value: \"y\", lang: \"de\"}}], author: [{ids: [\"http://example.com/p3\"], "
                + "where: {name: {EQ: \"P\"}}}]}) { book { id } } }", new Variables());
        assertInstanceOf(UpdateMutation.class, update);
        Change change = update.getArguments().getChanges().get().get(0);
        // The where argument of update becomes the change's precondition, parsed into the same
        // filter form as query wheres.
        assertEquals("{year: {COLLECTION: [{LT: 2000}]}}", change.getPreconditions().getPrecondition().toString());
        List<PropertyChange> propertyChanges = change.getChanges();
        assertEquals("2000", propertyChanges.get(0).getValue().toString());
        // A patch stays a plain map of its input keys.
        assertEquals("{value=y, lang=de}", propertyChanges.get(1).getPatch().toString());
        // The where inside a property entry is parsed into a filter on that property change.
        assertEquals("{name: {COLLECTION: [{EQ: P}]}}", propertyChanges.get(2).getWhere().toString());
        // every object of an update list keeps the single id of the shared where
        Operation updates = parse("mutation M($d: Book_Update_Input!) { update_Book(where: {ID: \"http://example.com/b1\", "
                + "year: {LT: 2000}}, objects: $d) { book { id } } }", new Variables("d", Arrays.asList(map("year", 1), map("title", "x"))));
        assertEquals(Arrays.asList("http://example.com/b1", "http://example.com/b1"), updates.getArguments().getChanges().get()
                .stream().map(c -> c.getPreconditions().getActualChangeId()).collect(Collectors.toList()));

        // Each of the two ID values yields one delete change, in the order given.
        Operation delete = parse("mutation { delete_Book(where: {ID: [\"http://example.com/b1\", "
                + "\"http://example.com/b2\"]}) { book { id } } }", new Variables());
        assertInstanceOf(DeleteMutation.class, delete);
        assertEquals(Arrays.asList("http://example.com/b1", "http://example.com/b2"), delete.getArguments()
                .getChanges().get().stream().map(Change::getId).collect(Collectors.toList()));
    }

    @Test
    void invalidOperationsNameTheFaultAndItsLocation() {
        // Column 13 is where 'nope' starts, so the location points at the offending field rather
        // than at the query start.
        assertInvalid("{ book { id nope } }", "Field 'nope' in type 'Book' is undefined", 1, 13);
        // Column 21 is the '[' opening the AND list, so the error is placed on the bad list value.
        assertInvalid("{ book(where: {AND: [{year: {EQ: \"abc\"}}]}) { id } }",
                "'where.AND' with value '[{year: {EQ: \"abc\"}}]' is not a valid", 1, 21);
        // The document is cut off after 12 characters; the syntax error is reported at column 13,
        // just past the end.
        assertInvalid("{ book { id ", "Invalid Syntax", 1, 13);
        // A literal 0 is rejected by the PositiveInteger scalar at column 8, where the limit
        // argument name starts.
        assertInvalid("{ book(limit: 0) { id } }", "'limit' with value '0' is not a valid 'PositiveInteger'", 1, 8);
        Variables zero = new Variables("l", 0);
        // The same 0 passed through a variable fails with a different, range-based message, which
        // is checked by substring only.
        InvalidOperationException ex = assertThrows(InvalidOperationException.class,
                () -> parse("query Q($l: PositiveInteger) { book(limit: $l) { id } }", zero));
        assertTrue(ex.getErrors().get(0).getMessage().contains("Value '0' for argument 'limit' is out of range"));
    }

    /**
     * Only the first error and its first location are checked; the actual message is passed as the
     * failure text so a mismatch shows it.
     */
    private void assertInvalid(String text, String message, int line, int column) {
        InvalidOperationException ex = assertThrows(InvalidOperationException.class, () -> parse(text, new Variables()));
        GraphQLError error = ex.getErrors().get(0);
        assertTrue(error.getMessage().contains(message), error.getMessage());
        assertEquals(line, error.getLocations().get(0).getLine());
        assertEquals(column, error.getLocations().get(0).getColumn());
    }

    @Test
    void validatorKeepsTheParsedQueryAndItsErrors() {
        // The validator needs only the GraphQL schema, not the SOML one.
        GraphQlValidator validator = new GraphQlValidator(gql);
        ValidatedQuery valid = validator.validateQuery("{ book { id } }");
        assertTrue(valid.isValid());
        assertEquals(1, valid.getParsedQuery().getDefinitions().size());
        ValidatedQuery invalid = validator.validateQuery("{ book(where: {year: {EQ: \"x\"}}) { nope } }");
        // The string compared with an int year and the undefined field nope are each reported,
        // giving two errors.
        assertEquals(2, invalid.getErrors().size());
        ValidatedQuery syntax = validator.validateQuery("{ book(");
        assertFalse(syntax.isValid());
        // A syntax failure leaves no parsed document.
        assertNull(syntax.getParsedQuery());
    }

    @Test
    void converterFactoryAddsTheStatisticsDrivenOptimizations() {
        String query = "{ book(where: {NOT: {author: {name: {EQ: \"x\"}}}}) { id } }";
        // Book is estimated at 1000 and every other shape at 10, and every property at 10, so the
        // cost assertions below can be traced by hand.
        RepoStatistics statistics = new RepoStatistics() {
            @Override
            public double forShape(Shape baseShape) {
                return "Book".equals(baseShape.getId()) ? 1000 : 10;
            }

            @Override
            public double forShapeProp(Shape owner, PropertyShape property) {
                return 10;
            }
        };
        // The factory gets the statistics through a supplier; this converter is used only for the
        // first parse.
        ArgumentConverter withStatistics = new DefaultArgumentConverterFactory(
                PassThroughInputValueConverter.INSTANCE, () -> statistics).getConverter();
        Operation op = new GraphQlQueryParser(gql, soml, withStatistics).parse(query, null, new Variables()).get(0);
        // With statistics present, the NOT over the nested author filter is rewritten into an
        // expression whose class is Minus.
        assertEquals("Minus", op.getArguments().getWhere().get().getClass().getSimpleName());
        // the cost scales each comparison by the estimated values of its property
        assertEquals(10.0, FilterComplexityAnalyzer.forSelectable(op, statistics, soml));
        // The analyzer is given the same statistics, but this parse uses the default converter.
        Operation nin = new GraphQlQueryParser(gql, soml)
                .parse("{ book(where: {author: {name: {NIN: [\"x\", \"y\"]}}}) { id } }", null, new Variables()).get(0);
        // The two-value NIN costs 20.0, twice the 10.0 of the single EQ above, with every property
        // estimated at 10.
        assertEquals(20.0, FilterComplexityAnalyzer.forSelectable(nin, statistics, soml));
        // a '_' in a property name is not taken for the prefix separator
        Operation year = new GraphQlQueryParser(gql, soml)
                .parse("{ book(where: {year: {GT: 1000}}) { id } }", null, new Variables()).get(0);
        Operation boxOffice = new GraphQlQueryParser(gql, soml)
                .parse("{ book(where: {box_office: {GT: 1000}}) { id } }", null, new Variables()).get(0);
        // year and box_office differ only in the underscore, and both filters must cost the same.
        assertEquals(FilterComplexityAnalyzer.forSelectable(year, statistics, soml),
                FilterComplexityAnalyzer.forSelectable(boxOffice, statistics, soml));

        // A supplier that returns null gives a converter that leaves the NOT in place, as the next
        // assertion shows.
        ArgumentConverter plain = new DefaultArgumentConverterFactory(
                PassThroughInputValueConverter.INSTANCE, () -> null).getConverter();
        op = new GraphQlQueryParser(gql, soml, plain).parse(query, null, new Variables()).get(0);
        assertEquals("{NOT: [{EXISTS: [{author: {COLLECTION: [{name: {COLLECTION: [{EQ: x}]}}]}}]}]}",
                op.getArguments().getWhere().get().toString());
    }

    @Test
    void whereRewritesOfTheParserChain() {
        // one type filter beside an AND given as a single object joins that AND
        Operation typed = parse("{ agent(where: {_ifWriter: {pen: {EQ: \"x\"}}, AND: {name: {EQ: \"n\"}}}) { id } }",
                new Variables());
        // The _ifWriter filter becomes a type IN ex:Writer check, and it is merged with its pen
        // condition and the name term of the single-object AND into one AND.
        assertEquals("{AND: [{EXISTS: [{type: {COLLECTION: [{IN: [ex:Writer]}]}}]}, {pen: {COLLECTION: [{EQ: x}]}}, "
                + "{name: {COLLECTION: [{EQ: n}]}}]}", typed.getArguments().getWhere().get().toString());
        // a single-term AND is dropped, ALL is expanded to NOT EXISTS NOT
        assertWhere("{AND: [{title: {EQ: \"T\"}}]}", "{title: {COLLECTION: [{EQ: T}]}}");
        assertWhere("{ALL: {author: {age: {GT: 18}}}}",
                "{NOT: [{EXISTS: [{author: {COLLECTION: [{NOT: [{EXISTS: [{age: {COLLECTION: [{GT: 18}]}}]}]}]}}]}]}");
        // lang specs on literals: a value with languages becomes language-tagged values
        assertWhere("{desc: {lang: \"en,fr\", value: {EQ: \"d\"}}}",
                "{EXISTS: [{desc: {COLLECTION: [{IN: [{lang=en, value=d}, {lang=fr, value=d}]}]}}]}");
        // value/lang pairs under an OR stay pairs and are not crossed
        assertWhere("{desc: {OR: [{value: {EQ: \"a\"}, lang: \"en\"}, {value: {EQ: \"b\"}, lang: \"de\"}]}}",
                "{EXISTS: [{desc: {COLLECTION: [{OR: [{AND: [{value: {COLLECTION: [{EQ: a}]}}, {lang: {COLLECTION: [{EQ: en}]}}]}, "
                + "{AND: [{value: {COLLECTION: [{EQ: b}]}}, {lang: {COLLECTION: [{EQ: de}]}}]}]}]}}]}");
        // "en~" keeps en plus any tag starting with "en-", and "-en-GB" excludes that tag, which
        // gives an AND of the OR with a NEQ.
        assertWhere("{desc: {lang: \"en~,-en-GB\"}}", "{EXISTS: [{desc: {COLLECTION: [{lang: {COLLECTION: "
                + "[{AND: [{OR: [{EQ: en}, {STRSTARTS: en-}]}, {NEQ: en-GB}]}]}}]}}]}");
        // The NONE and "~" entries each become one alternative of an OR on lang.
        assertWhere("{desc: {lang: \"NONE,~\"}}",
                "{EXISTS: [{desc: {COLLECTION: [{lang: {COLLECTION: [{OR: [{EQ: }, {NEQ: }]}]}}]}}]}");
        // Both ANY and a list containing ALL (even beside en) give an empty AND, so no language
        // restriction is applied.
        assertWhere("{desc: {lang: \"ANY\"}}", "{EXISTS: [{desc: {COLLECTION: [{lang: {AND: []}}]}}]}");
        assertWhere("{desc: {lang: \"en,ALL\"}}", "{EXISTS: [{desc: {COLLECTION: [{lang: {AND: []}}]}}]}");
        // an exists check on a literal has no value/lang pair to combine
        assertWhere("{desc: {}}", "{EXISTS: [{desc: {AND: []}}]}");
        // with the rdf4j converter the converted value and each lang make a literal, NONE an untagged one
        Operation op = new GraphQlQueryParser(gql, soml, new DefaultArgumentConverter(new Rdf4jInputValueConverter()))
                .parse("{ book(where: {desc: {lang: \"en,NONE\", value: {EQ: \"d\"}}}) { id } }", null, new Variables()).get(0);
        // "d"@en comes from the en entry and the plain "d" from NONE.
        assertEquals("{EXISTS: [{desc: {COLLECTION: [{IN: [\"d\"@en, \"d\"]}]}}]}", op.getArguments().getWhere().get().toString());
    }

    /**
     * Wraps the given filter in a book query with the shared Variables-free parse and compares the
     * whole where toString.
     */
    private void assertWhere(String where, String expected) {
        Operation op = parse("{ book(where: " + where + ") { id } }", new Variables());
        assertEquals(expected, op.getArguments().getWhere().get().toString());
    }

    @Test
    void argumentParsersRejectBadValues() {
        // An empty where object is rejected rather than read as matching everything.
        assertParseError("{ book(where: {}) { id } }", "Argument 'where' should have at least one condition");
        assertParseError("{ book(where: {title: {IN: []}}) { id } }", "Term 'IN' with empty value is not allowed");
        assertParseError("{ book(where: {desc: {lang: \"en,x y\"}}) { id } }", "Invalid language filter 'x y'");
        // UNIQ inside a lang list is refused while parsing queries; the message limits it to
        // validation.
        assertParseError("{ book(where: {desc: {lang: \"en,UNIQ\"}}) { id } }", "allowed only for validation");
        assertParseError("mutation { create_Book(objects: []) { book { id } } }",
                "A mutation must contain at least one change");
        // A negative offset passed through the variable o is rejected as out of range.
        assertParseError("query Q($o: PositiveInteger) { book(offset: $o) { id } }", "out of range", "o", -3);

        // an argument without a parser passes through; a later registration replaces the earlier
        ArgumentConverter converter = new ArgumentConverter(PassThroughInputValueConverter.INSTANCE);
        // With no parser registered for "custom", convert returns the raw value unchanged.
        assertEquals("raw", converter.convert("custom", "raw", null));
        converter.registerArgumentParser("custom", parser("first"));
        converter.registerArgumentParser("custom", parser("second"));
        // The second registration for the same name replaces the first, so "second" is returned.
        assertEquals("second", converter.convert("custom", "raw", null));
    }

    /**
     * Takes either no extra values or exactly a variable name followed by its value; only the
     * first error is checked.
     */
    private void assertParseError(String text, String message, Object... variable) {
        Variables variables = variable.length == 0 ? new Variables() : new Variables((String) variable[0], variable[1]);
        InvalidOperationException ex = assertThrows(InvalidOperationException.class, () -> parse(text, variables));
        assertTrue(ex.getErrors().get(0).getMessage().contains(message), ex.getErrors().get(0).getMessage());
    }

    /**
     * Builds a parser stub that ignores its input and returns a fixed result; its register method
     * puts it under "custom", though the tests call registerArgumentParser directly.
     */
    private static ArgumentParser parser(String result) {
        return new ArgumentParser() {
            @Override
            public Object parseArgument(Object value, ArgumentParserContext parserContext) {
                return result;
            }

            @Override
            public void register(ArgumentConverter argumentConverter) {
                argumentConverter.registerArgumentParser("custom", this);
            }
        };
    }

    /**
     * Collects property change names in order, to compare against input key order.
     */
    private static List<String> names(Change change) {
        return change.getChanges().stream().map(PropertyChange::getName).collect(Collectors.toList());
    }

    /**
     * Returns a mutable single-entry LinkedHashMap, so callers can add keys in a fixed order, as
     * the book map with author does.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
