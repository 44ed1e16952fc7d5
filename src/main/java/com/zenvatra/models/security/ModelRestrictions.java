/*
 * Collects allow rules (actions) and deny rules (not-actions) for one model id, keyed by role
 * name. Each added RoleAction goes into two views. One is a role to action type to filter set
 * index, which hasAction and hasNotAction use to answer checks and to feed matching filters to a
 * consumer. The other is a role to RoleAction set, which backs the getters listing which roles may
 * read, write or delete. In both views, the ALL type matches every requested type, and the linked
 * maps keep roles in insertion order.
 */
package com.zenvatra.models.security;

import com.zenvatra.models.RoleAction;
import com.zenvatra.models.RoleActionType;
import com.zenvatra.models.SimpleActionFilter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ModelRestrictions {
	private final String modelId;
	private final Map<String, Map<RoleActionType, Set<SimpleActionFilter>>> actions = new LinkedHashMap<>();
	private final Map<String, Map<RoleActionType, Set<SimpleActionFilter>>> notActions = new LinkedHashMap<>();
	private final Map<String, Set<RoleAction>> actionsMapping = new LinkedHashMap<>();
	private final Map<String, Set<RoleAction>> notActionsMapping = new LinkedHashMap<>();

	ModelRestrictions(String modelId) {
		this.modelId = modelId;
	}

	public String getModelId() {
		return modelId;
	}

	void addAction(RoleAction action) {
		insertAction(action, actions);
		mapAction(action, actionsMapping);
	}

	void addNotAction(RoleAction notAction) {
		insertAction(notAction, notActions);
		mapAction(notAction, notActionsMapping);
	}

	private void insertAction(RoleAction action, Map<String, Map<RoleActionType, Set<SimpleActionFilter>>> mapping) {
		String role = action.getContainedIn().getName();
		// The type entry is created even when the action has no filter, so an unfiltered action
		// still makes isActionAllowed pass, with an empty filter set.
		Set<SimpleActionFilter> filters = mapping.computeIfAbsent(role, k -> new LinkedHashMap<>())
				.computeIfAbsent(action.getActionType(), k -> new HashSet<>());
		if (action.getActionFilter() != null) {
			filters.add(action.getActionFilter());
		}
	}

	private void mapAction(RoleAction action, Map<String, Set<RoleAction>> mapping) {
		String role = action.getContainedIn().getName();
		mapping.computeIfAbsent(role, k -> new LinkedHashSet<>())
				.add(action);
	}

	boolean hasAction(Set<Role> roles, RoleActionType type, Consumer<SimpleActionFilter> filterConsumer) {
		return hasRestriction(actions, roles, type, filterConsumer);
	}

	boolean hasNotAction(Set<Role> roles, RoleActionType type, Consumer<SimpleActionFilter> filterConsumer) {
		return hasRestriction(notActions, roles, type, filterConsumer);
	}

	public Set<String> getAllRoles() {
		// Returns the live key set of the allow mapping, so roles that have only not-actions are
		// absent, and later additions show through.
		return actionsMapping.keySet();
	}

	public Map<String, Set<RoleAction>> getAllRoleActions() {
		return actionsMapping;
	}

	public Map<String, Set<RoleAction>> getReadRoleActions() {
		return getFilteredActions(RoleActionType.READ);
	}

	public Map<String, Set<RoleAction>> getWriteRoleActions() {
		return getFilteredActions(RoleActionType.WRITE);
	}

	public Map<String, Set<RoleAction>> getDeleteRoleActions() {
		return getFilteredActions(RoleActionType.DELETE);
	}

	/**
	 * Keeps roles holding at least one action of the given type or of ALL. For example, a role
	 * with only WRITE is dropped from the READ view, while a role with ALL appears in every view.
	 * Keys come from a map, so the throwing merger never fires, and LinkedHashMap keeps the role
	 * order.
	 */
	private Map<String, Set<RoleAction>> getFilteredActions(RoleActionType actionType) {
		return actionsMapping.entrySet().stream()
				.filter(entry -> isRoleActionAllowed(entry.getValue(), actionType))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, throwingMerger(), LinkedHashMap::new));
	}

	private static <T> BinaryOperator<T> throwingMerger() {
		return (first, second) -> {
			throw new IllegalStateException(String.format("Duplicate key %s", first));
		};
	}

	private boolean hasRestriction(Map<String, Map<RoleActionType, Set<SimpleActionFilter>>> roleActionsMapping, Set<Role> roles, RoleActionType type,
								   Consumer<SimpleActionFilter> filterConsumer) {
		// With no rules at all, nothing matches, whatever the roles are.
		if (!roleActionsMapping.isEmpty()) {
			boolean allow = false;
			// Every role is visited even after a match, so filters from all matching roles reach
			// the consumer. For example, for READ, role A (READ with f1) and role B (ALL with f2)
			// hand over both f1 and f2, and the method returns true.
			for (Role role : roles) {
				Map<RoleActionType, Set<SimpleActionFilter>> actionTypes = roleActionsMapping.get(role.getName());
				if (actionTypes != null && isActionAllowed(actionTypes.keySet(), type)) {
					consumeIfNotNull(actionTypes, type, filterConsumer);
					consumeIfNotNull(actionTypes, RoleActionType.ALL, filterConsumer);
					allow = true;
				}
			}
			return allow;
		} else {
			return false;
		}
	}

	private void consumeIfNotNull(Map<RoleActionType, Set<SimpleActionFilter>> actionTypes, RoleActionType type, Consumer<SimpleActionFilter> filterConsumer) {
		Set<SimpleActionFilter> filters = actionTypes.get(type);
		if (filters != null) {
			filters.forEach(filterConsumer);
		}
	}

	private boolean isActionAllowed(Set<RoleActionType> types, RoleActionType type) {
		return types.contains(type) || types.contains(RoleActionType.ALL);
	}

	private boolean isRoleActionAllowed(Set<RoleAction> types, RoleActionType type) {
		return types.stream()
				.map(RoleAction::getActionType)
				.anyMatch(actionType -> actionType.equals(type) || RoleActionType.ALL.equals(actionType));
	}
}
