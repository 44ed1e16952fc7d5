/*
 * Tests SOML schema parsing and the models built from it: shapes added by the parser, inherited
 * properties and scalar mapping, RBAC restrictions with wildcards, denials and where filters, and
 * a YAML round trip. It also covers id handling on raw schema text, Selection deep copy, YAML
 * syntax errors, replacing dots and dashes in names, SHACL constraint building and violation
 * message text. Most schemas are raw YAML strings prefixed with HEADER and parsed through
 * SomlSchemaParser.
 */
package com.zenvatra.models;

import com.zenvatra.models.security.RbacRestrictions;
import com.zenvatra.models.security.Role;
import com.zenvatra.models.shacl.ConstraintContext;
import com.zenvatra.models.shacl.ShaclConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SomlModelTest {

    /**
     * Declares the ex prefix and makes it the vocabulary prefix; schemas built on it alone carry
     * no id.
     */
    private static final String HEADER = "prefixes: {ex: \"http://ex/\"}\nspecialPrefixes: {vocab_prefix: ex}\n";

    private static SomlSchema parse(String yaml) {
        return new SomlSchemaParser().parse(yaml);
    }

    /**
     * Wraps one role in an immutable set, the form the restriction checks take.
     */
    private static Set<Role> role(String name) {
        return Set.of(new Role(name));
    }

    /**
     * Fails the test unless parsing throws InvalidSchemaException, then hands back its message for
     * content checks.
     */
    private static String parseError(String yaml) {
        return assertThrows(InvalidSchemaException.class, () -> parse(yaml)).getMessage();
    }

    @Test
    void parseMergesBaseSchemaRunsExtensionsAndPrintsBack() {
        // Person inherits the abstract Agent and sets several options at once; the single Reader
        // role grants read on every Person property.
        SomlSchema schema = parse("id: /soml/people\n" + HEADER
                + "objects:\n"
                + "  Agent: {kind: abstract, props: {label: {}}}\n"
                + "  Person: {inherits: Agent, closed: true, regexFlags: i, constraints: [c], search: {index: yes},"
                + " props: {friend: {range: Person, max: inf}, age: {range: int}}}\n"
                + "rbac:\n  roles:\n    Reader: {actions: [\"Person/*/read\"]}\n");

        Shapes objects = schema.getObjects();
        // Besides the declared objects, the parsed map holds the system shapes and a mutation
        // response shape for each object, including the abstract one.
        assertTrue(objects.keySet().containsAll(Shapes.SYSTEM_SHAPES));
        assertTrue(objects.keySet().containsAll(Set.of("Person_Mutation_Response", "Agent_Mutation_Response")));
        Shape person = objects.get("Person");
        // label is declared only on Agent, so it reaches Person through inheritance.
        assertTrue(person.getAllProperties().containsKey("label"));
        assertEquals("Person", person.getAllProperties().get("friend").getRange());
        // An int range maps to the xsd:int scalar.
        assertEquals("xsd:int", person.getAllProperties().get("age").getScalarType().getRdf());
        assertNotNull(schema.getTypes().get("string"));

        RbacRestrictions restrictions = schema.getRbac().getRestrictions();
        assertTrue(restrictions.canRead(person, role("Reader")).isAllowed());
        assertTrue(restrictions.canRead(person, "age", role("Reader")).isAllowed());
        assertFalse(restrictions.canWrite(person, role("Reader")).isAllowed());
        assertFalse(restrictions.canRead(person, role("Stranger")).isAllowed());

        // toYaml omits the generated mutation response shapes and toFullYaml keeps them; reparsing
        // the short form regenerates the same objects, an equal Person and equal rbac.
        String yaml = schema.toYaml();
        assertFalse(yaml.contains("MutationResponse"));
        assertTrue(schema.toFullYaml().contains("MutationResponse"));
        SomlSchema reparsed = parse(yaml);
        assertEquals(objects.keySet(), reparsed.getObjects().keySet());
        assertEquals(person, reparsed.getObjects().get("Person"));
        assertEquals(schema.getRbac(), reparsed.getRbac());
        assertTrue(reparsed.getRbac().getRestrictions().canRead(reparsed.getObjects().get("Person"), role("Reader")).isAllowed());
    }

    @Test
    void getAndSetId() {
        // The id is found after another key, with quotes removed and the trailing comment ignored;
        // a schema without an id gives null.
        assertEquals("/soml/a", SomlSchemaParser.getId("label: x\nid: \"/soml/a\" # note\n"));
        assertNull(SomlSchemaParser.getId("label: x"));
        // setId replaces an existing id line in place, and the next line shows it adds one when
        // none exists.
        assertEquals("id: /soml/b\nlabel: x", SomlSchemaParser.setId("/soml/b", "id: /soml/a\nlabel: x"));
        assertEquals("/soml/b", SomlSchemaParser.getId(SomlSchemaParser.setId("/soml/b", "label: x")));
    }

    @Test
    void selectionDeepCopyKeepsALeafWhoseSelectionsWereNeverSet() {
        // The leaf's selections are never set; the deep copy must keep them null rather than turn
        // them into an empty list.
        Selection root = new Selection();
        Selection leaf = new Selection();
        leaf.setName("title");
        root.setSelections(new ArrayList<>(List.of(leaf)));
        Selection leafCopy = root.deepCopy().getSelections().get(0);
        assertEquals("title", leafCopy.getName());
        assertNull(leafCopy.getSelections());
    }

    @Test
    void yamlSyntaxErrorNamesTheProblemAndItsLine() {
        String message = parseError("objects:\n  Person:\n    props: {a: b\n  x");
        assertTrue(message.startsWith("A mapping is not closed at line 4"), message);
    }

    @Test
    void sanitizingReplacesDotsAndDashesAndReportsClashes() {
        // Dashes and dots appear in an object name, a property name, two ranges and inside RBAC
        // action strings, including the field names of a where filter.
        SomlSchema schema = parse(HEADER + "properties:\n  best: {range: my-Thing}\n"
                + "objects:\n  my-Thing: {props: {first.name: {}, firstXname: {}, pal: {range: my-Thing}}}\n"
                + "rbac:\n  roles:\n    R: {actions: [\"my-Thing/first.name/read\", "
                + "\"my-Thing/*/write/where: {firstXname: {EQ: x}, first.name: {EQ: y}}\"]}\n");
        // Each dash or dot becomes an underscore in object names, property names, ranges and
        // action text, while firstXname is left as is.
        Shape thing = schema.getObjects().get("my_Thing");
        assertNotNull(thing);
        assertFalse(schema.getObjects().containsKey("my-Thing"));
        assertTrue(thing.getProps().containsKey("first_name"));
        assertEquals("my_Thing", thing.getProps().get("pal").getRange());
        assertEquals("my_Thing", schema.getProperties().get("best").getRange());
        assertTrue(schema.getRbac().getRestrictions().canRead(thing, "first_name", role("R")).isAllowed());
        assertEquals("my_Thing/*/write/where: {firstXname: {EQ: x}, first_name: {EQ: y}}",
                schema.getRbac().getRoles().get("R").getActions().get(1).getAction());

        // my-Thing and my_Thing both become my_Thing; the validation report names both originals.
        InvalidSchemaException clash = assertThrows(InvalidSchemaException.class,
                () -> parse(HEADER + "objects:\n  my-Thing: {}\n  my_Thing: {}\n"));
        String report = clash.getValidationReport().getErrorMessages().toString();
        assertTrue(report.contains("my-Thing") && report.contains("my_Thing"), report);
    }

    @Test
    void rbacActionsWithWildcardsAndDenials() {
        // Vet uses a name prefix wildcard that covers Person and Pet, Clerk writes everything
        // except one denied property, and Guard reads Person only under a where filter.
        SomlSchema schema = parse(HEADER + "objects:\n"
                + "  Agent: {kind: abstract, props: {label: {}}}\n"
                + "  Person: {inherits: Agent, props: {age: {range: int}, salary: {range: int}}}\n"
                + "  Pet: {props: {age: {range: int}}}\n"
                + "rbac:\n  roles:\n"
                + "    Vet: {actions: [\"P*/age/read\"]}\n"
                + "    Clerk: {actions: [\"*/*/write\"], notActions: [\"Person/salary/write\"]}\n"
                + "    Guard: {actions: [\"Person/*/read/where: {age: {GT: 18}}\"]}\n");
        RbacRestrictions restrictions = schema.getRbac().getRestrictions();
        Shape person = schema.getObjects().get("Person");
        Shape pet = schema.getObjects().get("Pet");

        assertTrue(restrictions.canRead(person, "age", role("Vet")).isAllowed());
        assertTrue(restrictions.canRead(pet, "age", role("Vet")).isAllowed());
        // The read grant is limited to age, so label is refused even though the type pattern
        // matches.
        assertFalse(restrictions.canRead(person, "label", role("Vet")).isAllowed());
        assertFalse(restrictions.canWrite(pet, "age", role("Vet")).isAllowed());

        assertTrue(restrictions.canWrite(pet, role("Clerk")).isAllowed());
        assertTrue(restrictions.canWrite(person, "label", role("Clerk")).isAllowed());
        assertTrue(restrictions.canWrite(person, "age", role("Clerk")).isAllowed());
        // The notActions entry denies salary even though the wildcard action covers it.
        assertFalse(restrictions.canWrite(person, "salary", role("Clerk")).isAllowed());
        assertTrue(restrictions.canWrite(schema.getObjects().get("Agent"), role("Clerk")).isAllowed());

        // a where filter never grants unconditionally
        assertFalse(restrictions.canRead(person, role("Guard")).isAllowed()
                && !restrictions.canRead(person, role("Guard")).isConstrained());

        // An action with only two segments is rejected, and the message quotes the action.
        String message = parseError(HEADER + "objects: {Pet: {}}\nrbac: {roles: {R: {actions: [\"Pet/look\"]}}}\n");
        assertTrue(message.contains("'Pet/look'"), message);
        // An unknown verb in the third segment is rejected the same way.
        assertTrue(parseError(HEADER + "objects: {Pet: {}}\nrbac: {roles: {R: {actions: [\"Pet/*/see\"]}}}\n")
                .contains("'Pet/*/see'"));
    }

    @Test
    void shaclPropertyBuildsEachConstraintWhenAdded() {
        SomlSchema schema = parse(HEADER + "objects: {Pet: {props: {age: {range: int}}}}\n");
        ShaclSchema shacl = new ShaclSchema("s", "s");
        ShaclTargetNode node = new ShaclTargetNode(schema.getObjects().get("Pet"), ShaclType.NODE_SHAPE, shacl);
        ShaclProperty property = new ShaclProperty(node, schema.getObjects().get("Pet").getProps().get("age"));
        property.setPath("ex:age");
        // The same context is reused and its value is changed after the first add; the
        // minInclusive of 1 below shows each constraint takes the value when it is added.
        ConstraintContext context = new ConstraintContext(true, 1);
        property.addConstraint(ShaclConstraint.MIN_INCLUSIVE, context);
        context.setConstraintValue(9);
        property.addConstraint(ShaclConstraint.MAX_INCLUSIVE, context);
        // A max count of inf adds nothing to the Turtle output.
        property.addConstraint(ShaclConstraint.MAX_COUNT, new ConstraintContext(true, "inf"));
        // the members of a union type are alternatives
        property.addConstraint(ShaclConstraint.DATATYPE, new ConstraintContext(false, "xsd:date"));
        // The two DATATYPE constraints with a false first context argument are merged into one
        // sh:or list instead of two sh:datatype entries.
        property.addConstraint(ShaclConstraint.DATATYPE, new ConstraintContext(false, "xsd:gYear"));

        // All constraints land on the one property node for age.
        assertEquals(1, node.getProperties().size());
        assertEquals(1, node.getProperty("age").getConstraint("minInclusive").getValue());
        assertEquals("\tsh:property [ sh:path ex:age ; sh:minInclusive 1 ; sh:maxInclusive 9 ; "
                + "sh:or ( [ sh:datatype xsd:date ; ] [ sh:datatype xsd:gYear ; ] ) ; ]", property.toTurtle());
    }

    @Test
    void shaclViolationMessagesFormatForObjectsAndProperties() {
        // With a property name, a MIN_COUNT message includes the focus node; without one it
        // includes the shape name.
        ShaclConstraintViolation onProperty = new ShaclConstraintViolation(ShaclConstraint.MIN_COUNT, "urn:p", "Person", "age", 0);
        onProperty.setTarget(1);
        assertTrue(onProperty.toString().contains("urn:p"));
        ShaclConstraintViolation onObject = new ShaclConstraintViolation(ShaclConstraint.MIN_COUNT, "urn:p", "Person", null, 0);
        onObject.setTarget(1);
        assertTrue(onObject.toString().contains("Person"));
        // A PATTERN violation includes its target pattern, and when a property is given it also
        // includes that property name.
        ShaclConstraintViolation byDefault = new ShaclConstraintViolation(ShaclConstraint.PATTERN, "urn:p", "Person", null, "x");
        byDefault.setTarget("^urn:");
        assertTrue(byDefault.toString().contains("^urn:"));
        ShaclConstraintViolation propertyDefault = new ShaclConstraintViolation(ShaclConstraint.PATTERN, "urn:p", "Person", "code", "x");
        propertyDefault.setTarget("^[a-z]+$");
        assertTrue(propertyDefault.toString().contains("code"));
    }
}
