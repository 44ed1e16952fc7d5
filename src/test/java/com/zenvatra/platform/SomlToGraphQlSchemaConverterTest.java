/*
 * Feeds a SOML schema through `SomlToGraphQlSchemaConverter` and checks the resulting SDL. Each
 * test parses that SDL back with graphql-java's `SchemaParser` and then inspects the registry:
 * object and interface types, generated input types, query and mutation fields and their
 * arguments, RBAC directives, and federation additions. A helper checks that no `directive @name`
 * declaration appears twice in the printed text. The last test calls `OntoGraphQlSchemaPrinter`
 * directly to pin down the order of declarations and the suppression of directives registered as
 * defaults.
 */
package com.zenvatra.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.SomlSchemaParser;

import graphql.Scalars;
import graphql.introspection.Introspection;
import graphql.language.Directive;
import graphql.language.FieldDefinition;
import graphql.language.InputValueDefinition;
import graphql.language.InterfaceTypeDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.language.TypeName;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.UnExecutableSchemaGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SomlToGraphQlSchemaConverterTest {

    /**
     * The fixture has an abstract `Animal`, a concrete `Cat` that inherits it, and a `Keeper`
     * whose single prop is left at its defaults. It also defines one RBAC role with both actions
     * and notActions, and it lists only `cat` under queries. Tests derive broken variants with
     * `String.replace`, so the "  cat: {}" and "range: Keeper" texts must stay unique in it.
     */
    private static final String SOML = String.join("\n",
            "id: /soml/zoo",
            "prefixes: {zoo: 'http://example.org/zoo#'}",
            "specialPrefixes: {vocab_prefix: zoo}",
            "objects:",
            "  Animal:",
            "    kind: abstract",
            "    props:",
            "      name: {range: string}",
            "      label: {range: langString}",
            "      age: {range: int}",
            "  Cat:",
            "    inherits: Animal",
            "    props:",
            "      born: {range: dateTime}",
            "      weight: {range: decimal}",
            "      wild: {range: boolean}",
            "      keeper: {range: Keeper}",
            "      toys: {range: string, max: inf}",
            "  Keeper:",
            "    props:",
            "      name: {}",
            "rbac:",
            "  roles:",
            "    Reader:",
            "      actions: ['Cat/*/read', 'Keeper/name/write']",
            "      notActions: ['Cat/wild/write']",
            "queries:",
            "  cat: {}",
            "");

    /**
     * The first and last constructor flags come from the caller and switch mutations and
     * federation on or off; the middle flag is fixed to true.
     */
    private static String sdl(String soml, boolean mutations, boolean federation) throws Exception {
        return new SomlToGraphQlSchemaConverter(mutations, true, federation)
                .convertSomlToGraphQlString(new SomlSchemaParser().parse(soml));
    }

    /**
     * Any node that is neither a `FieldDefinition` nor an `InputValueDefinition` is cast to
     * `Directive`, so another node type would throw `ClassCastException`.
     */
    private static Set<String> names(List<?> nodes) {
        return nodes.stream().map(n -> n instanceof FieldDefinition ? ((FieldDefinition) n).getName()
                : n instanceof InputValueDefinition ? ((InputValueDefinition) n).getName()
                : ((Directive) n).getName()).collect(Collectors.toSet());
    }

    private static FieldDefinition field(ObjectTypeDefinition type, String name) {
        // Throws `NoSuchElementException` if the type has no field of that name, which fails the
        // test.
        return type.getFieldDefinitions().stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void assertDeclaredOnce(String sdl) {
        // `MULTILINE` lets `^` match at the start of each printed line, so only top-level
        // declarations are captured, not directive uses such as "@hasRole" after a field.
        Matcher declarations = Pattern.compile("^directive @(\\w+)", Pattern.MULTILINE).matcher(sdl);
        List<String> declared = new ArrayList<>();
        while (declarations.find()) {
            declared.add(declarations.group(1));
        }
        // A repeated name makes the set smaller than the list; the list is the failure message, so
        // it shows which name was repeated.
        assertEquals(Set.copyOf(declared).size(), declared.size(), declared.toString());
    }

    @Test
    void convertsSomlToSdlThatParsesBack() throws Exception {
        String sdl = sdl(SOML, true, false);
        TypeDefinitionRegistry registry = new SchemaParser().parse(sdl);

        ObjectTypeDefinition cat = registry.getType("Cat", ObjectTypeDefinition.class).orElseThrow();
        assertTrue(registry.getType("Animal", InterfaceTypeDefinition.class).isPresent());
        assertTrue(registry.getType("Keeper", ObjectTypeDefinition.class).isPresent());
        assertTrue(cat.getImplements().stream().anyMatch(t -> ((TypeName) t).getName().equals("Animal")));
        assertTrue(names(cat.getFieldDefinitions()).containsAll(Set.of("name", "label", "age", "born", "weight", "wild", "keeper", "toys")));
        // The converter generates a filter, a multi-filter and an ordering input for each object,
        // and also for the abstract `Animal`.
        for (String input : List.of("Cat_Where", "Cat_Where_Multi", "Cat_OrderBy", "Animal_Where", "Keeper_OrderBy")) {
            assertTrue(registry.getType(input).isPresent(), input);
        }
        assertTrue(registry.scalars().keySet().containsAll(Set.of("DateTime", "Decimal", "PositiveInteger")));

        ObjectTypeDefinition query = registry.getType("Query", ObjectTypeDefinition.class).orElseThrow();
        // Every query field takes the same six arguments. `keeper` and `animal` are expected here
        // even though the SOML lists only `cat`.
        Set<String> queryArgs = Set.of("ID", "where", "orderBy", "limit", "offset", "lang");
        assertEquals(queryArgs, names(field(query, "keeper").getInputValueDefinitions()));
        assertEquals(queryArgs, names(field(query, "animal").getInputValueDefinitions()));
        assertEquals(queryArgs, names(field(query, "cat").getInputValueDefinitions()));

        ObjectTypeDefinition mutation = registry.getType("Mutation", ObjectTypeDefinition.class).orElseThrow();
        // The abstract `Animal` has an update mutation but is not expected to have a create.
        assertTrue(names(mutation.getFieldDefinitions()).containsAll(Set.of("create_Cat", "update_Cat", "delete_Cat", "update_Animal")));

        assertTrue(names(cat.getDirectives()).contains("hasRole"));
        assertTrue(names(field(cat, "born").getDirectives()).contains("hasRole"));
        // The notActions entry 'Cat/wild/write' appears as an argument of the directive on the
        // `wild` field.
        assertTrue(field(cat, "wild").getDirectives().toString().contains("Cat/wild/write"));
        // Exactly these four directives are declared; any other directive applied to the schema
        // must be declared nowhere.
        assertEquals(Set.of("descr", "nameAlias", "constraints", "hasRole"), registry.getDirectiveDefinitions().keySet());
        assertDeclaredOnce(sdl);
        // every directive use matches its declaration, so graphql-java builds the schema
        UnExecutableSchemaGenerator.makeUnExecutableSchema(registry);
    }

    @Test
    void federationAddsEntitiesAndKeys() throws Exception {
        String sdl = sdl(SOML, true, true);
        TypeDefinitionRegistry registry = new SchemaParser().parse(sdl);

        ObjectTypeDefinition query = registry.getType("Query", ObjectTypeDefinition.class).orElseThrow();
        assertTrue(names(query.getFieldDefinitions()).containsAll(Set.of("_entities", "keeper", "cat")));
        assertTrue(registry.getType("_Service").isPresent());
        assertTrue(registry.getType("_Entity").isPresent());
        // Federation puts `@key` on `Cat` without declaring it, as the next assertion shows.
        assertTrue(names(registry.getType("Cat", ObjectTypeDefinition.class).orElseThrow().getDirectives()).contains("key"));
        // key, external and extends are applied but registered as default directives, so not declared
        assertFalse(registry.getDirectiveDefinitions().containsKey("key"));
        assertDeclaredOnce(sdl);
    }

    @Test
    void builderBranches() throws Exception {
        // With mutations off, neither the `Mutation` type nor the create input types are emitted.
        TypeDefinitionRegistry noMutations = new SchemaParser().parse(sdl(SOML, false, false));
        assertFalse(noMutations.getType("Mutation").isPresent());
        assertFalse(noMutations.getType("Cat_Create_Input").isPresent());

        // Renaming the query to `dog`, which matches no object, fails the conversion, and the
        // exception reports the offending query key.
        SomlUndefinedQueryShapeTargetException noTarget = assertThrows(SomlUndefinedQueryShapeTargetException.class,
                () -> sdl(SOML.replace("  cat: {}", "  dog: {}"), true, false));
        assertEquals("dog", noTarget.getQueryKey());

        // A range that names an undefined object fails the conversion.
        assertThrows(SomlClassShapeInvalidReferenceException.class,
                () -> sdl(SOML.replace("range: Keeper", "range: Zookeeper"), true, false));
    }

    @Test
    void printerDeclaresEachDirectiveOnceUnlessRegisteredAsDefault() {
        // `registerDefaultDirective` is a static call, so "gateway" is registered for the printer
        // class rather than for the instance created below.
        OntoGraphQlSchemaPrinter.registerDefaultDirective("gateway");
        GraphQLSchema schema = GraphQLSchema.newSchema()
                .query(GraphQLObjectType.newObject().name("Query")
                        .field(f -> f.name("x").type(Scalars.GraphQLString)
                                .withDirective(DirectivesBuilder.createNameAliasDirective(false))))
                .additionalDirective(DirectivesBuilder.createConstraintsDirective(null))
                .additionalDirective(DirectivesBuilder.createNameAliasDirective(true))
                .additionalDirective(Utils.createDirectiveBuilder("gateway", null, null)
                        .validLocations(Introspection.DirectiveLocation.OBJECT).build())
                .build();
        String sdl = new OntoGraphQlSchemaPrinter().print(schema);
        // Declarations come first, one per line, followed by a blank line. `@nameAlias` is both
        // applied to field `x` and added as an additional directive, yet it is declared once,
        // after `@constraints`.
        assertTrue(sdl.startsWith("directive @constraints(minCount:NonNegativeInteger, maxCount:NonNegativeInteger, "
                + "valuesIn:String, valuesListExclusive:Boolean) on FIELD_DEFINITION\n"
                + "directive @nameAlias on FIELD_DEFINITION | INPUT_FIELD_DEFINITION\n\n"), sdl);
        // The registered default directive is neither declared nor applied anywhere in the output.
        assertFalse(sdl.contains("@gateway"), sdl);
        assertTrue(sdl.contains("x: String @nameAlias"), sdl);
        assertDeclaredOnce(sdl);
        // The printed text must parse back without error.
        new SchemaParser().parse(sdl);
    }
}
