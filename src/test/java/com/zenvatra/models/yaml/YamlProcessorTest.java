/*
 * Reads SOML YAML through the shared YamlToSomlObjectMapper processor into a SomlSchema and maps
 * enum-valued settings. Malformed input raises YamlParseException, whose message explains the
 * problem in words and names the line where it happens.
 */
package com.zenvatra.models.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.search.SearchConfig;

import org.junit.jupiter.api.Test;

class YamlProcessorTest {

    /**
     * Returns the message of the YamlParseException that reading must throw, and fails the test if
     * none is thrown.
     */
    private static String errorOf(String yaml) {
        return assertThrows(YamlParseException.class, () -> YamlToSomlObjectMapper.getProcessor().read(yaml)).getMessage();
    }

    /**
     * Checks every fragment and names the missing one. The supplier builds the failure text only
     * when a check fails.
     */
    private static void assertContains(String message, String... parts) {
        for (String part : parts) {
            assertTrue(message.contains(part), () -> "'" + part + "' not in: " + message);
        }
    }

    @Test
    void readsSomlIntoModel() {
        SomlSchema schema = YamlToSomlObjectMapper.getProcessor()
                .read("id: /soml/x\nobjects:\n  Person:\n    search: {index: YES}\n    props:\n      name: {}");
        assertEquals("/soml/x", schema.getId());
        assertEquals(SearchConfig.Index.YES, schema.getObjects().get("Person").getSearch().getIndex());
    }

    @Test
    void turnsYamlErrorsIntoReadableMessages() {
        // scanner, parser and constructor errors each get their processor's text with the line
        assertContains(errorOf("objects:\n  Person:\n    props:\n      name: \"abc"), "quoted value is not closed", "line 4");
        // A sequence item followed by a mapping key at the same level reports both lines involved.
        assertContains(errorOf("objects:\n  - a\n  b: c"), "mixed", "line 2", "line 3");
        // A value that is not accepted for a setting is quoted in the message, as 'yes' and
        // 'maybe' show.
        assertContains(errorOf("objects:\n  Person:\n    props:\n      name: {nonNullable: yes}"), "'yes'", "line 4");
        assertContains(errorOf("objects:\n  Person:\n    search: {index: maybe}"), "'maybe'", "line 3");
        // An unknown key on a property, or on a role, is named together with what kind of setting
        // was expected.
        assertContains(errorOf("objects:\n  Person:\n    props:\n      name: {foo: 1}"), "characteristic", "foo", "line 4");
        assertContains(errorOf("rbac: {roles: {R: {foo: 1}}}"), "role characteristic", "foo", "line 1");
        // A tab used to indent, and a plain string where a mapping is expected, each get their own
        // explanation.
        assertContains(errorOf("objects:\n\tPerson: {}"), "cannot be used for indentation", "line 2");
        assertContains(errorOf("objects:\n  Person: abc"), "found a string value", "line 2");
        // no processor handles a duplicate key: its own message is kept
        assertContains(errorOf("id: a\nid: b"), "duplicate key id", "line 2");
    }
}
