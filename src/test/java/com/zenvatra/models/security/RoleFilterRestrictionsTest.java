/*
 * Builds a schema with two roles on Person and checks their RBAC results. Reader may read every
 * property, and Owner may read only through a where filter on name. The test checks that reading
 * is allowed, whether it is constrained, and that neither role can write.
 */
package com.zenvatra.models.security;

import com.zenvatra.models.Constraint;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoleFilterRestrictionsTest {

    /**
     * Reader's action reads all Person properties through the * segment. Owner's action adds a
     * where filter on name, which should show up as a constraint on every Owner read.
     */
    private static final SomlSchema SOML = new SomlSchemaParser().parse(String.join("\n",
            "id: /soml/test",
            "prefixes: {ex: \"http://ex.org/\"}",
            "specialPrefixes: {vocab_prefix: ex}",
            "objects:",
            "  Person: {props: {name: {range: string}, age: {range: int}}}",
            "rbac:",
            "  roles:",
            "    Reader: {actions: [\"Person/*/read\"]}",
            "    Owner: {actions: [\"Person/*/read/where: {name: {EQ: x}}\"]}"));

    /**
     * Wraps one role name in a one-element set, as the restriction checks take a set of roles.
     */
    private static Set<Role> roles(String name) {
        return Collections.singleton(new Role(name));
    }

    @Test
    void aRoleWithAWhereFilterReadsOnlyThroughThatFilter() {
        RbacRestrictions restrictions = SOML.getRbac().getRestrictions();
        Shape person = SOML.getObjects().get("Person");

        // A plain read action gives an allowed result with no constraints.
        RbacResult reader = restrictions.canRead(person, roles("Reader"));
        assertTrue(reader.isAllowed());
        assertFalse(reader.isConstrained());
        // A read action grants no write permission.
        assertFalse(restrictions.canWrite(person, roles("Reader")).isAllowed());

        // Both the object-level read and the property-level read of age carry the same where
        // constraint, even though the filter names another property.
        for (RbacResult owner : new RbacResult[]{restrictions.canRead(person, roles("Owner")),
                restrictions.canRead(person, "age", roles("Owner"))}) {
            assertTrue(owner.isConstrained());
            Constraint constraint = owner.getConstraints().iterator().next();
            // toMessage renders the shape name followed by the parsed where filter.
            assertEquals("Person (where: [{name: [{EQ: x}]}])", constraint.toMessage());
            // The filter's first selection lists the property its where clause tests.
            assertEquals(Collections.singletonList("name"), constraint.getFilter().getSelections().get(0)
                    .getWhereSelections().stream().map(Selectable::getName).collect(Collectors.toList()));
        }
        assertFalse(restrictions.canWrite(person, roles("Owner")).isAllowed());
    }
}
