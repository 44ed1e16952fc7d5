/*
 * Static helpers over Constraint sets. They build sets ordered by shape id, check whether
 * constraints cover exactly the concrete types of a shape, and turn filters into readable text.
 * printUserFriendlyFilter recurses through expressions, terms, values, literals and collections,
 * and asUserMessage reaches it through Constraint.toMessage.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.Literal;

public class Constraints {

	/**
	 * Stands in for constraints without a filter, so a null filter still counts as one distinct
	 * value in asUserMessage.
	 */
	private static final SimpleActionFilter EMTPY = new SimpleActionFilter(null, Collections.emptyList());

	private Constraints() {
		//prevent instance creation
	}

	/**
	 * Sorting before collecting into a LinkedHashSet gives a set that iterates in shape id order.
	 */
	public static Set<Constraint> fromShapeIds(Set<String> shapeIds) {
		return shapeIds.stream()
				.map(Constraint::new)
				.sorted(byShapeId())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static Set<Constraint> fromShapeIds(String... shapeIds) {
		return Stream.of(shapeIds)
				.map(Constraint::new)
				.sorted(byShapeId())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Returns true only when the concrete types reached from the constraints' shape ids equal the
	 * shape's own concrete types. For example, abstract Animal with concrete Cat and Dog is
	 * covered by constraints on Cat and Dog.
	 */
	public static boolean constrainOnlyByFilters(Collection<Constraint> constraints, Shape shape) {
		Set<String> shapeTypes = getConcreteSubclasses(shape);
		SomlSchema schema = shape.getContainedIn().getContainedIn();

		Set<String> accessibleTypes = constraints.stream()
				.map(Constraint::getShapeId)
				.flatMap(shapeId -> getConcreteSubclasses(schema.getObjects().get(shapeId)).stream())
				.collect(Collectors.toSet());

		return shapeTypes.equals(accessibleTypes);
	}

	/**
	 * A concrete shape yields just its own id; an abstract shape yields the ids of its
	 * non-abstract subtypes.
	 */
	private static Set<String> getConcreteSubclasses(Shape shape) {
		Set<String> shapeTypes = new HashSet<>();
		if (!shape.isAbstract()) {
			shapeTypes.add(shape.getId());
		} else {
			shape.getSubTypes().stream()
					.filter(sh -> !sh.isAbstract())
					.map(Shape::getId)
					.forEach(shapeTypes::add);
		}
		return shapeTypes;
	}

	public static String printUserFriendlyFilter(Object filter) {
		// And and ExpressionCollection print as a bare list of their terms. Other expressions and
		// terms print as {name: ...}; for example, a term eq with literal x gives {eq: "x"}.
		if (filter instanceof And || filter instanceof ExpressionCollection) {
			return combineMultiple(((Expression) filter).getTerms());
		} else if (filter instanceof Expression) {
			return "{" + ((Expression) filter).getName() + ": "
					+ combineMultiple(((Expression) filter).getTerms())
					+ '}';
		} else if (filter instanceof ExpressionTerm) {
			return "{" + ((ExpressionTerm) filter).getName() + ": " + printUserFriendlyFilter(((ExpressionTerm) filter).getValue()) + '}';
		} else if (filter instanceof Value) {
			return printUserFriendlyFilter(((Value) filter).getValue());
		} else if (filter instanceof Literal) {
			return '\"' + ((Literal) filter).getLabel() + '\"';
		} else if (filter instanceof Collection) {
			return combineMultiple((Collection) filter);
		} else {
			return filter.toString();
		}
	}

	public static Object asUserMessage(Set<Constraint> constraints, Shape rootShape) {
		boolean isSingleFilterApplied = constraints.stream()
				.map(Constraint::getFilter)
				.map(actionFilter -> actionFilter == null ? EMTPY : actionFilter)
				.map(ActionFilter::getFilter)
				.distinct()
				.count() == 1;

		Object constraintsAsString;
		// When every constraint shares one filter, the first constraint's message is returned
		// without its shape id. Otherwise a set of messages is returned, and only the root shape's
		// message omits its id.
		if (isSingleFilterApplied) {
			constraintsAsString = constraints.iterator().next().toMessage(true);
		} else {
			constraintsAsString = constraints.stream()
						.map(constraint -> constraint.toMessage(
								constraint.getShapeId().equals(rootShape.getId())))
						.collect(Collectors.toSet());
		}
		return constraintsAsString;
	}

	private static String combineMultiple(Collection<?> terms) {
		return terms.stream()
				.map(Constraints::printUserFriendlyFilter)
				.collect(Collectors.toList())
				.toString();
	}

	private static Comparator<Constraint> byShapeId() {
		return Comparator.comparing(obj -> obj.shapeId);
	}
}
