/*
 * Checks that Arguments.resolveId takes the ids picked by a top-level id filter out of the where
 * expression and returns them, leaving id filters that sit under a relation node or a NOT in
 * place. It also checks that ReferenceId recognises the ids it generates and rejects null.
 */
package com.zenvatra.models.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.mutation.IdSelector;
import com.zenvatra.models.mutation.ReferenceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ArgumentsIdTest {

    /**
     * Builds a named Node with one appended term; the two null constructor arguments are passed as
     * they stand.
     */
    private static Node node(String name, ExpressionTerm term) {
        return new Node(name, null, null).append(term);
    }

    @Test
    void resolveIdTakesTheSelectedIdsOutOfTheWhereFilter() {
        // Only the first term filters on id at the top level; the other two id filters sit under
        // the friend node and under NOT.
        Expression where = new ExpressionCollection()
                .addTerm(node("id", ExpressionsFactory.term("IN", Arrays.asList("urn:a", "urn:b"))))
                .addTerm(node("friend", node("id", ExpressionsFactory.term("EQ", "urn:c"))))
                .addTerm(ExpressionsFactory.not().addTerm(node("id", ExpressionsFactory.term("EQ", "urn:d"))));
        Arguments arguments = new Arguments();
        arguments.setWhere(where);

        // resolveId returns the values of the top-level IN term, in their list order.
        assertEquals(Arrays.asList("urn:a", "urn:b"), arguments.resolveId());
        // resolveId also removes the id term from the where expression, so friend and NOT are now
        // the first two terms.
        assertEquals(Arrays.asList("friend", "NOT"), Arrays.asList(where.getTerms().get(0).getName(), where.getTerms().get(1).getName()));
        // Once the top-level id term is gone, collectIds finds nothing, so the nested id filters
        // under friend and NOT are not counted as selected ids.
        assertEquals(Collections.emptyList(), IdSelector.collectIds(where));
        // A null expression gives an empty list rather than an exception.
        assertEquals(Collections.emptyList(), IdSelector.collectIds(null));
    }

    @Test
    void referenceIdsAreRecognised() {
        assertTrue(ReferenceId.isReferenceId(ReferenceId.randomId()));
        assertTrue(ReferenceId.isReferenceId(ReferenceId.temporaryId()));
        // Two calls to randomId give different ids.
        assertFalse(ReferenceId.randomId().equals(ReferenceId.randomId()));
        assertTrue(ReferenceId.isNotReferenceId("urn:a"));
        // For null, both isReferenceId and isNotReferenceId return false, so the two checks are
        // not exact opposites.
        assertFalse(ReferenceId.isNotReferenceId(null) || ReferenceId.isReferenceId(null));
    }
}
