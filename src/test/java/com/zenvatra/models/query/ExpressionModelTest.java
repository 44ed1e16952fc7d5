/*
 * Exercises the query expression model. ExpressionsFactory builds And, Or, Not and Exists trees
 * from operator names, and toString renders each tree as nested name-to-operands maps. The tests
 * cover equality by value, deep copies, operand validation and rejected names.
 * FilterExpressionTraverser walks a tree in pre-order and hands each node to a visitor, and a
 * CANCEL result stops descent below that node.
 */
package com.zenvatra.models.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExpressionModelTest {

    /**
     * Shorthand for building a comparison term from an operator name and a value.
     */
    private static ExpressionTerm term(String name, Object value) {
        return ExpressionsFactory.term(name, value);
    }

    @Test
    void factoryBuildsExpressionTrees() {
        Expression tree = ExpressionsFactory.and()
                .addTerm(ExpressionsFactory.or().addTerm(term("EQ", 5)).addTerm(term("RE", "^a")))
                .addTerm(ExpressionsFactory.not().addTerm(term("IN", Arrays.asList(1, 2))))
                .addTerm(ExpressionsFactory.exists().addTerm(term("GT", 1)).addTerm(term("EQ", 3)));

        // The two EXISTS operands come out wrapped in one AND, so factory-made Exists holds an And
        // container. The single NOT operand is listed directly.
        assertEquals("{AND: [{OR: [{EQ: 5}, {RE: ^a}]}, {NOT: [{IN: [1, 2]}]}, {EXISTS: [{AND: [{GT: 1}, {EQ: 3}]}]}]}",
                tree.toString());
        // Each operator name yields its own concrete class, in insertion order.
        assertEquals(Arrays.asList(Or.class, Not.class, Exists.class),
                tree.getTerms().stream().map(Object::getClass).collect(Collectors.toList()));
        // An IN over a plain list stores each element in its own Value, so [1, 2] becomes
        // [Value(1), Value(2)].
        assertEquals(Arrays.asList(new Value<>(1), new Value<>(2)), ((Not) tree.getTerms().get(1)).getTerms().get(0).getValue());
    }

    @Test
    void expressionsCompareCopyAndValidateByValue() {
        // an Exists without And container keeps its terms directly
        assertEquals("{EXISTS: [{EQ: 1}, {EQ: 2}]}",
                Exists.withoutAndContainer().addTerm(term("EQ", 1)).addTerm(term("EQ", 2)).toString());
        // equality: same class, name and value; term order counts
        assertEquals(term("EQ", 5), term("EQ", 5));
        // Equal terms must give equal hash codes so that they can be used in hash-based
        // collections.
        assertEquals(term("EQ", 5).hashCode(), term("EQ", 5).hashCode());
        assertNotEquals(term("EQ", 5), term("NEQ", 5));
        // Same operands in a different order make the expressions unequal.
        assertNotEquals(ExpressionsFactory.and().addTerm(term("EQ", 1)).addTerm(term("EQ", 2)),
                ExpressionsFactory.and().addTerm(term("EQ", 2)).addTerm(term("EQ", 1)));
        // a deep copy is equal but shares no term, and keeps the Exists container
        Expression exists = ExpressionsFactory.exists().addTerm(term("IN", Arrays.asList("a", "b")));
        Expression copy = (Expression) exists.deepCopy();
        assertEquals(exists, copy);
        // The copy holds a new term instance, so changing the copy cannot reach the original.
        assertNotSame(exists.getTerms().get(0), copy.getTerms().get(0));
        // The new term goes into the copy's AND container, not beside it, and the original keeps
        // one operand.
        copy.addTerm(term("EQ", 1));
        assertEquals("{EXISTS: [{AND: [{IN: [a, b]}, {EQ: 1}]}]}", copy.toString());
        assertEquals("{EXISTS: [{AND: [{IN: [a, b]}]}]}", exists.toString());
        // IN over a Value of Values holds single-wrapped values
        In in = (In) term("IN", new Value<>(Arrays.asList(new Value<>("a"), "b")));
        // A value that is already a Value is not wrapped again, while the plain "b" gets wrapped,
        // so both end up single-wrapped.
        assertEquals(Arrays.asList(new Value<>("a"), new Value<>("b")), in.getValue());
        // operand checks and unknown names
        assertThrows(IllegalStateException.class, () -> ExpressionsFactory.and().validate());
        assertThrows(IllegalStateException.class, () -> ExpressionsFactory.exists().validate());
        ExpressionsFactory.or().addTerm(term("EQ", 1)).validate();
        // Unknown names fail at factory time with IllegalArgumentException, before validate is
        // ever called.
        assertThrows(IllegalArgumentException.class, () -> term("EQUALS", 1));
        assertThrows(IllegalArgumentException.class, () -> ExpressionsFactory.expression("XOR"));
    }

    @Test
    void traverserVisitsEveryNodeInPreOrder() {
        // The age node holds a GT term whose value is 18, so the traverser goes node, then its
        // child container, then term, then value.
        Node node = new Node("age", null, null).append(term("GT", 18));
        Expression tree = ExpressionsFactory.or().addTerm(node).addTerm(ExpressionsFactory.not().addTerm(term("EQ", 3)));
        List<String> visited = new ArrayList<>();
        List<String> pathAtValue = new ArrayList<>();

        // The visitor records every name it sees and returns a control value that decides whether
        // the traverser descends.
        FilterExpressionTraverser.traversePreOrder(tree, new AbstractExpressionVisitor<TraversalControl, ExpressionTraverserContext>() {
            @Override
            public TraversalControl visit(Value target, ExpressionTraverserContext context) {
                visited.add(String.valueOf(target.getValue()));
                // Only the first Value visited (18) has its path recorded, so later values cannot
                // overwrite pathAtValue.
                if (pathAtValue.isEmpty()) {
                    // ExpressionTerm entries on the path are shown by name, and any other node
                    // uses toString.
                    context.getPath().map(n -> n instanceof ExpressionTerm ? ((ExpressionTerm<?>) n).getName() : n.toString())
                            .forEach(pathAtValue::add);
                }
                return TraversalControl.CONTINUE;
            }

            @Override
            protected TraversalControl visitExpression(Expression target, ExpressionTraverserContext context) {
                visited.add(target.getName());
                return TraversalControl.CONTINUE;
            }

            @Override
            protected TraversalControl visitExpressionTerm(ExpressionTerm target, ExpressionTraverserContext context) {
                visited.add(target.getName());
                // CANCEL skips the children of NOT's operand only
                return "EQ".equals(target.getName()) ? TraversalControl.CANCEL : TraversalControl.CONTINUE;
            }
        });

        // The age Node shows up as a COLLECTION child ahead of GT. NOT's EQ is recorded, but its
        // value 3 is never visited because EQ returned CANCEL.
        assertEquals(Arrays.asList("OR", "age", "COLLECTION", "GT", "18", "NOT", "EQ"), visited);
        // The path starts at the value itself and ends at the root: 18, GT, COLLECTION, age, OR.
        assertEquals(Arrays.asList("18", "GT", "COLLECTION", "age", "OR"), pathAtValue);
    }
}
