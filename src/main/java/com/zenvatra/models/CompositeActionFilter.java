/*
 * Combines permitted (positive) and forbidden (negative) action filters into one lazily built
 * expression and one synthetic root selection. The first call to getFilter or getSelections runs
 * init. init gathers every child filter's selections under a root named rbac-filter, merging those
 * with the same name. The positives become an OR, or an AND for a single one, and the negatives
 * become NOT EXISTS over them; when both parts exist they are joined with AND. Visitors are
 * applied to each child, and a new instance is returned only if a child changed.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionVisitor;
import com.zenvatra.models.query.ExpressionVisitorContext;
import com.zenvatra.models.query.ExpressionsFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CompositeActionFilter implements ActionFilter {

	/**
	 * Kept as passed in. equals, hashCode and the visitor's change check compare these sets, not
	 * the built filter.
	 */
	private Set<ActionFilter> positives;
	private Set<ActionFilter> negatives;

	/**
	 * filter and selection are a cache that init fills together; if either is null, the next
	 * access rebuilds both.
	 */
	private ExpressionValue<Object> filter;
	private Selectable selection;

	public CompositeActionFilter(Set<ActionFilter> positives, Set<ActionFilter> negatives) {
		this.positives = positives;
		this.negatives = negatives;
	}

	@Override
	public ExpressionValue<Object> getFilter() {
		if (shouldInit()) {
			init();
		}
		return filter;
	}

	@Override
	public List<Selectable> getSelections() {
		if (shouldInit()) {
			init();
		}
		return Collections.singletonList(selection);
	}

	@Override
	public <R, C extends ExpressionVisitorContext> CompositeActionFilter acceptFilterVisitor(ExpressionVisitor<R, C> visitor,
			C context) {

		LinkedHashSet<ActionFilter> posCpy = positives.stream()
				.map(filter -> filter.acceptFilterVisitor(visitor, context))
				.collect(Collectors.toCollection(LinkedHashSet::new));

		LinkedHashSet<ActionFilter> negCpy = negatives.stream()
				.map(filter -> filter.acceptFilterVisitor(visitor, context))
				.collect(Collectors.toCollection(LinkedHashSet::new));

		// When nothing changed, this instance and its cached build are kept. A changed child
		// yields a fresh instance that is not yet built.
		if (Objects.equals(positives, posCpy) && Objects.equals(negatives, negCpy)) {
			return this;
		}

		return new CompositeActionFilter(posCpy, negCpy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CompositeActionFilter that = (CompositeActionFilter) obj;
		return Objects.equals(positives, that.positives) && Objects.equals(negatives, that.negatives);
	}

	@Override
	public int hashCode() {
		return Objects.hash(positives, negatives);
	}

	@Override
	public String toString() {
		return "CompositeActionFilter{" + "positives=" + positives + ", negatives=" + negatives + '}';
	}

	public boolean hasNegatives() {
		return !negatives.isEmpty();
	}

	/**
	 * Both sides are unioned into plain hash sets, so the merged instance does not keep insertion
	 * order in its sets or in its expression terms.
	 */
	public CompositeActionFilter merge(CompositeActionFilter other) {
		return new CompositeActionFilter(Stream.concat(this.positives.stream(), other.positives.stream()).collect(Collectors.toSet()),
				Stream.concat(this.negatives.stream(), other.negatives.stream()).collect(Collectors.toSet()));
	}

	private boolean shouldInit() {
		return filter == null || selection == null;
	}

	private void init() {
		// A composite with no filters has nothing to build, so getFilter and getSelections throw
		// IllegalArgumentException.
		if (positives.isEmpty() && negatives.isEmpty()) {
			throw new IllegalArgumentException("Composite filter does not have any action filters");
		}

		Selection rootSelection = new Selection();
		rootSelection.setName("rbac-filter");
		rootSelection.setType("Object");
		rootSelection.setSelections(new LinkedList<>());

		Expression positiveExpression = buildPositiveExpression(this.positives, rootSelection);
		Expression negativeExpression = buildNegativeExpression(this.negatives, rootSelection);

		ExpressionValue returnExpression;

		if (positiveExpression == null) {
			returnExpression = negativeExpression;
		} else if (negativeExpression == null) {
			returnExpression = positiveExpression;
		} else {
			returnExpression = ExpressionsFactory.and().addTerm(positiveExpression).addTerm(negativeExpression);
		}

		this.filter = returnExpression;
		this.selection = rootSelection;

	}

	private Expression buildPositiveExpression(Set<ActionFilter> positives, Selection rootSelection) {
		Expression positiveExpression = null;
		if (!positives.isEmpty()) {

			for (ActionFilter positive : positives) {
				addSelectionToRootSelection(rootSelection, positive.getSelections());
			}

			// A lone positive is still wrapped in AND, so the result is an Expression either way.
			// With two or more positives, matching any one of them is enough.
			if (positives.size() == 1) {
				ActionFilter af = positives.iterator().next();
				positiveExpression = ExpressionsFactory.and().addTerm((ExpressionTerm) af.getFilter());
			} else {
				positiveExpression = ExpressionsFactory.or();
				for (ActionFilter positive : positives) {
					positiveExpression.addTerm((ExpressionTerm) positive.getFilter());
				}
			}
		}
		return positiveExpression;
	}

	private Expression buildNegativeExpression(Set<ActionFilter> negatives, Selection rootSelection) {
		Expression negativeExpression = null;
		if (!negatives.isEmpty()) {

			for (ActionFilter negative : negatives) {
				addSelectionToRootSelection(rootSelection, negative.getSelections());
			}

			// For negatives {A} the result is NOT(EXISTS(A)); for {A, B} it is NOT(EXISTS(OR(A,
			// B))), which excludes anything matched by any negative.
			if (negatives.size() == 1) {
				ActionFilter af = negatives.iterator().next();
				negativeExpression = ExpressionsFactory.not()
						.addTerm(ExpressionsFactory.exists().addTerm((ExpressionTerm) af.getFilter()));
			} else {
				Expression anyNegative = ExpressionsFactory.or();
				for (ActionFilter negative : negatives) {
					anyNegative.addTerm((ExpressionTerm) negative.getFilter());
				}
				negativeExpression = ExpressionsFactory.not().addTerm(ExpressionsFactory.exists().addTerm(anyNegative));
			}
		}
		return negativeExpression;
	}

	/**
	 * Merges recursively by name. If a selection's name already exists under the root, its
	 * where-selections are merged into the existing one instead of being added twice; a new name
	 * is added after a cast to Selection.
	 */
	private void addSelectionToRootSelection(Selection rootSelection, List<? extends Selectable> selections) {
		for (Selectable selection: selections) {

			// check if selection is already defined, if so just merge with it
			Optional<Selection> sameSelInParent = rootSelection
				.getWhereSelections().stream()
				.filter(sel -> sel.getName().equals(selection.getName())).findFirst();

			// merge with existing selection if already added to root
			if (sameSelInParent.isPresent()) {
				addSelectionToRootSelection(sameSelInParent.get(), selection.getWhereSelections());
			} else { // otherwise add to root
				rootSelection.getWhereSelections().add((Selection) selection);
			}
		}
	}
}
