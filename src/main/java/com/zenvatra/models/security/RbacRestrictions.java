/*
 * Stores role-based allow and deny rules per shape id and per property, and evaluates whether a
 * set of roles may read, write or delete a shape or one of its properties. A concrete shape is
 * checked by walking its hierarchy list in reverse, stopping at the first level whose rules
 * decide. An abstract shape is answered by checking each non-abstract subtype and merging their
 * results. Filters met along the way are accumulated and, when access depends on them, returned as
 * a Constraint holding a CompositeActionFilter.
 */
package com.zenvatra.models.security;

import com.zenvatra.models.ActionFilter;
import com.zenvatra.models.CompositeActionFilter;
import com.zenvatra.models.Constraint;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.RoleAction;
import com.zenvatra.models.RoleActionType;
import com.zenvatra.models.Shape;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RbacRestrictions {

	private final Map<String, ShapeRestrictions> shapeRestrictions = new LinkedHashMap<>();

	public void addAction(Shape shape, RoleAction action) {
		RoleAction clone = action.createDuplicate();
		// A shape-level action keeps its filter only when it targets every property ("*"). Any
		// other property's action is stored on the shape without a filter; the filter is cleared
		// on the duplicate from createDuplicate, not on the passed action.
		if (!action.getProperty().equals("*")) {
			clone.setActionFilter(null);
		}
		getOrCreateShapeRestrictions(shape).addAction(clone);
	}

	public void addAction(Shape shape, PropertyShape propertyShape, RoleAction action) {
		getOrCreateShapeRestrictions(shape)
				.getOrCreatePropertyRestrictions(propertyShape.getName()).addAction(action);
	}

	public void addNotAction(Shape shape, RoleAction notAction) {
		getOrCreateShapeRestrictions(shape).addNotAction(notAction);
	}

	public void addNotAction(Shape shape, PropertyShape propertyShape, RoleAction notAction) {
		getOrCreateShapeRestrictions(shape)
				.getOrCreatePropertyRestrictions(propertyShape.getName()).addNotAction(notAction);
	}

	public RbacResult canRead(Shape shape, Set<Role> roles) {
		return checkAction(shape, roles, RoleActionType.READ);
	}

	public RbacResult canRead(Shape shape, String property, Set<Role> roles) {
		return checkAction(shape, property, roles, RoleActionType.READ, false);
	}

	public RbacResult canRead(Shape shape, String property, Set<Role> roles, boolean exact) {
		return checkAction(shape, property, roles, RoleActionType.READ, exact);
	}

	public RbacResult canWrite(Shape shape, Set<Role> roles) {
		return checkAction(shape, roles, RoleActionType.WRITE);
	}

	public RbacResult canWrite(Shape shape, String property, Set<Role> roles) {
		return checkAction(shape, property, roles, RoleActionType.WRITE, false);
	}

	public RbacResult canDelete(Shape shape, Set<Role> roles) {
		return checkAction(shape, roles, RoleActionType.DELETE);
	}

	public RbacResult canDelete(Shape shape, String property, Set<Role> roles) {
		return checkAction(shape, property, roles, RoleActionType.DELETE, false);
	}

	public ShapeRestrictions getShapeRestrictions(String shapeId) {
		return shapeRestrictions.get(shapeId);
	}

	public void clearAllRestrictions() {
		shapeRestrictions.clear();
	}

	private ShapeRestrictions getOrCreateShapeRestrictions(Shape shape) {
		// Checks call this too, so querying a shape id that has no rules adds an empty entry to
		// the map.
		return shapeRestrictions.computeIfAbsent(shape.getId(), ShapeRestrictions::new);
	}

	private RbacResult checkAction(Shape shape, Set<Role> roles, RoleActionType actionType) {
		if (shape.isAbstract()) {
			return checkAbstractShapeAction(shape, roles, actionType);
		}
		return checkShapeAction(shape, roles, actionType);
	}

	private RbacResult checkAction(Shape shape, String property, Set<Role> roles, RoleActionType actionType, boolean exact) {
		// exact makes a property check on an abstract shape use that shape's own rules instead of
		// aggregating over its subtypes.
		if (shape.isAbstract() && !exact) {
			return checkAbstractShapeAction(shape, property, roles, actionType);
		}
		return checkShapeAction(shape, property, roles, actionType);
	}

	private RbacResult checkShapeAction(Shape shape, Set<Role> roles, RoleActionType actionType) {
		Collection<Shape> hierarchy = getHierarchy(shape);
		Set<ActionFilter> positives = new HashSet<>();
		Set<ActionFilter> negatives = new HashSet<>();
		for (Shape node : hierarchy) {
			ShapeRestrictions nodeRestrictions = getOrCreateShapeRestrictions(node);
			RbacResult result = getResult(nodeRestrictions,
					roles, actionType, shape, positives, negatives);
			if (result != null) {
				// The first hierarchy level that decides wins. Positives and negatives are shared
				// across levels, so filters collected at an undecided level still join a later
				// decision.
				return result;
			}
		}
		// When no level decides, access is denied by default.
		return RbacResult.forbidden();
	}

	private RbacResult checkShapeAction(Shape shape, String property, Set<Role> roles, RoleActionType actionType) {
		Collection<Shape> hierarchy = getHierarchy(shape);
		Set<ActionFilter> positives = new HashSet<>();
		Set<ActionFilter> negatives = new HashSet<>();
		for (Shape node : hierarchy) {
			ShapeRestrictions nodeRestrictions = getOrCreateShapeRestrictions(node);
			// Property rules are looked up on every level of the hierarchy, so a property rule on
			// an ancestor shape also applies.
			ModelRestrictions propertyRestrictions = nodeRestrictions.getOrCreatePropertyRestrictions(property);
			RbacResult result = getResult(propertyRestrictions,
					roles, actionType, shape, positives, negatives);
			if (result != null) {
				return result;
			}
		}
		return RbacResult.forbidden();
	}

	private RbacResult getResult(ModelRestrictions restrictions,
								 Set<Role> roles, RoleActionType actionType,
								 Shape shape, Set<ActionFilter> positives,
								 Set<ActionFilter> negatives) {
		Boolean allow = null;
		// A matching deny with no filter collected so far, from this level or any earlier one,
		// forbids at once. Otherwise the deny stays pending: a matching allow then wins with a
		// composite of the positives and negatives, and without one, null passes the check to the
		// next level.
		if (restrictions.hasNotAction(roles, actionType, negatives::add)) {
			if (negatives.isEmpty()) { // denied without any filter
				return RbacResult.forbidden();
			}
			allow = Boolean.FALSE;
		}
		if (restrictions.hasAction(roles, actionType, positives::add)) {
			allow = Boolean.TRUE;
		}
		if (allow != null) {
			// For example, an unfiltered allow with no collected filters yields plain allowed,
			// while an allow with filter f yields constrained with Constraint(shape id, composite
			// of {f} and {}).
			if (positives.isEmpty() && negatives.isEmpty()) {
				return allow ? RbacResult.allowed() : RbacResult.forbidden();
			} else if (allow) {
				return RbacResult.constrained(Collections.singleton(new Constraint(shape.getId(), combineInFilter(positives, negatives, shape))));
			}
		}
		return null;
	}

	private CompositeActionFilter combineInFilter(Set<ActionFilter> positives, Set<ActionFilter> negatives, Shape shape) {
		return new CompositeActionFilter(positives, negatives);
	}

	private RbacResult checkAbstractShapeAction(Shape shape, Set<Role> roles, RoleActionType actionType) {
		Function<Shape, RbacResult> permissionFilter = subType -> checkShapeAction(subType, roles, actionType);
		return checkAbstractActionInternal(shape, permissionFilter);
	}

	private RbacResult checkAbstractShapeAction(Shape shape, String property, Set<Role> roles, RoleActionType actionType) {
		Function<Shape, RbacResult> permissionFilter = subType -> checkShapeAction(subType, property, roles, actionType);
		return checkAbstractActionInternal(shape, permissionFilter);
	}

	private RbacResult checkAbstractActionInternal(Shape shape, Function<Shape, RbacResult> permissionFilter) {
		Collection<Shape> subTypes = shape.getSubTypes();
		List<Shape> nonAbstractSubTypes = getNonAbstractShapes(subTypes);
		// Only a shape with no subtypes at all is not calculated. Subtypes that are all abstract
		// fall through, leave nothing to check, and so yield forbidden.
		if (subTypes.isEmpty() && nonAbstractSubTypes.isEmpty()) {
			return RbacResult.notCalculated(); // no subtypes
		}
		Map<String, RbacResult> rbacResults = new LinkedHashMap<>();
		nonAbstractSubTypes.forEach(type -> rbacResults.put(type.getId(), permissionFilter.apply(type)));
		long readableTypes = rbacResults.values().stream()
				.filter(RbacResult::isAllowed)
				.count();
		if (readableTypes == 0) {
			return RbacResult.forbidden();
		}
		long withConstraints = rbacResults.values().stream()
				.filter(RbacResult::isConstrained)
				.count();
		// If every concrete subtype is allowed without constraints, the abstract shape is plainly
		// allowed.
		if (readableTypes == nonAbstractSubTypes.size() && withConstraints == 0) {
			return RbacResult.allowed();
		}

		Set<Constraint> constraints = new LinkedHashSet<>();
		// When every subtype is constrained by one identical filter, the constraint is restated
		// once against the abstract shape id; for example, subtypes A and B both limited by f give
		// a single Constraint(abstract id, f). Otherwise each allowed subtype adds its own
		// constraints, or a filterless Constraint naming that subtype.
		if (withConstraints == nonAbstractSubTypes.size() && allConstraintsHaveTheSameFilter(rbacResults)) {
			Set<Constraint> sampleResult = rbacResults.values().iterator().next().getConstraints();
			if (sampleResult.isEmpty()) {
				constraints.add(new Constraint(shape.getId()));
			} else {
				sampleResult.stream()
						.map(constr -> new Constraint(shape.getId(), constr.getFilter()))
						.forEach(constraints::add);
			}
		} else {
			rbacResults.entrySet().stream()
					.filter(entry -> entry.getValue().isAllowed())
					.forEach(entry -> {
						Set<Constraint> typeConstr = entry.getValue().getConstraints();
						if (typeConstr.isEmpty()) {
							constraints.add(new Constraint(entry.getKey()));
						} else {
							constraints.addAll(typeConstr);
						}
					});
		}
		return RbacResult.constrained(constraints);
	}

	/**
	 * distinct relies on the filters' equals; an empty stream counts 0 and so yields false.
	 */
	private boolean allConstraintsHaveTheSameFilter(Map<String, RbacResult> rbacResults) {
		return rbacResults.values().stream()
				.map(RbacResult::getConstraints)
				.flatMap(Collection::stream)
				.map(Constraint::getFilter)
				.distinct()
				.count() == 1;
	}

	private static Collection<Shape> getHierarchy(Shape shape) {
		List<Shape> hierarchy = shape.getContainedIn().getHierarchy(shape.getId());
		Collections.reverse(hierarchy); //children first
		return hierarchy;
	}

	private static List<Shape> getNonAbstractShapes(Collection<Shape> shapes) {
		return shapes.stream()
				.filter(subType -> !subType.isAbstract())
				.collect(Collectors.toList());
	}
}
