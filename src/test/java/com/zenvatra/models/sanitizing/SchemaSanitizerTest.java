/*
 * Parses SOML text and checks that dots and hyphens in object ids, property names and prefix names
 * become underscores. References to those names are renamed to match: inherits, ranges and the
 * prefix part of rdfProp. Two names that would become the same after renaming make parsing fail
 * with a validation report.
 */
package com.zenvatra.models.sanitizing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;

import org.junit.jupiter.api.Test;

class SchemaSanitizerTest {

    @Test
    void replacesDotsAndHyphensInNamesAndReferences() {
        SomlSchema schema = new SomlSchemaParser().parse("id: /soml/x\n"
                + "prefixes:\n  my-ex: http://x.com/\n"
                + "objects:\n"
                + "  my-Base:\n    props:\n      first.name: {range: string}\n"
                + "  Person:\n    inherits: my-Base\n    props:\n      friend: {range: my-Base, rdfProp: my-ex:friend}\n");

        // The objects map is keyed by the renamed id, so the old key my-Base no longer finds the
        // shape.
        Shape base = schema.getObjects().get("my_Base");
        assertEquals("my_Base", base.getId());
        assertTrue(base.getProps().containsKey("first_name"));
        // Both the props key and the property's own name carry the new name.
        assertEquals("first_name", base.getProps().get("first_name").getName());
        assertTrue(schema.getPrefixes().containsKey("my_ex"));

        Shape person = schema.getObjects().get("Person");
        // inherits and range point to the renamed object, so references stay resolvable.
        assertEquals("my_Base", person.getInherits());
        PropertyShape friend = person.getProps().get("friend");
        assertEquals("my_Base", friend.getRange());
        // Only the prefix part of the prefixed name is renamed, and the local part friend is kept.
        assertEquals("my_ex:friend", friend.getRdfProp());
    }

    @Test
    void rejectsNamesThatBecomeEqual() {
        // a.b and a-b both become a_b, and the report names the clashing result.
        InvalidSchemaException error = assertThrows(InvalidSchemaException.class, () -> new SomlSchemaParser()
                .parse("id: /soml/y\nobjects:\n  A:\n    props:\n      a.b: {}\n      a-b: {}\n"));
        assertTrue(error.getValidationReport().getErrorMessages().toString().contains("a_b"));
    }
}
