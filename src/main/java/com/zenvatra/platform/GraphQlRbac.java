/*
 * Translates the model's role-based restrictions into GraphQL hasRole directives. A role lookup
 * goes from a shape id to the ShapeRestrictions in the schema's RBAC section. It picks the read,
 * write, delete or all role actions and yields a map from role name to its RoleAction set; a shape
 * without restrictions yields an empty map. The add*Roles helpers pass a directive to the given
 * consumer only when that map is non-empty. Each role becomes a map with name, actions and
 * not_actions keys, matching the Role input type that GraphQlRbacBuilder registers.
 */
package com.zenvatra.platform;

import com.zenvatra.models.RoleAction;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.security.ModelRestrictions;
import com.zenvatra.models.security.ShapeRestrictions;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLTypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for defining role-based access.
 *
 */
public class GraphQlRbac {
    private GraphQlRbac() {
    }

    /**
     * These names must stay equal to the field names of the Role input type built by
     * GraphQlRbacBuilder, because directive values are maps keyed by them.
     */
    static final String ROLE_TYPE = "Role";
    static final String ROLE_NAME = "name";
    static final String ROLE_ACTIONS = "actions";
    static final String ROLE_NOT_ACTIONS = "not_actions";

    /**
     * With an empty map the roles argument gets no value, which is how the bare directive
     * definition is declared; the builder is returned unbuilt so callers can add locations or pass
     * it to withDirective.
     */
    static GraphQLDirective.Builder createHasRolesDirective(Map<String, Set<RoleAction>> roles) {
        // The argument type names Role only through a type reference, so the schema must also
        // contain that input type for it to resolve.
        GraphQLArgument.Builder rolesArgument = GraphQLArgument.newArgument()
                .name("roles")
                .type(new GraphQLList(new GraphQLNonNull(new GraphQLTypeReference(ROLE_TYPE))));
        if (!roles.isEmpty()) {
            createRolesList(roles, rolesArgument);
        }
        return GraphQLDirective.newDirective()
                .name("hasRole")
                .argument(rolesArgument);
    }

    /**
     * Produces one map per role, in the roles map's iteration order. For example, role "editor"
     * with one RoleAction whose container lists actions "write" and "read" gives name=editor,
     * actions=[read, write].
     */
    private static void createRolesList(Map<String, Set<RoleAction>> roles,
            GraphQLArgument.Builder rolesArgument) {
        List<Map<String, Object>> list = new ArrayList<>(roles.size());
        roles.forEach((key, value) -> {
            Map<String, Object> roleObject = new LinkedHashMap<>(3);
            roleObject.put(ROLE_NAME, key);
            roleObject.put(ROLE_ACTIONS, roleActionToString(value, GraphQlRbac::actionsProvider));
            roleObject.put(ROLE_NOT_ACTIONS,
                    roleActionToString(value, GraphQlRbac::notActionsProvider));
            list.add(roleObject);
        });
        rolesArgument.value(list);
    }

    /**
     * Each RoleAction expands to all actions of its container, sorted by action value, not to
     * itself; notActionsProvider does the same with the container's not-actions.
     */
    private static Stream<RoleAction> actionsProvider(RoleAction roleAction) {
        return roleAction.getContainedIn()
                .getActions()
                .stream()
                .sorted(Comparator.comparing(RoleAction::getAction));
    }

    private static Stream<RoleAction> notActionsProvider(RoleAction roleAction) {
        return roleAction.getContainedIn()
                .getNotActions()
                .stream()
                .sorted(Comparator.comparing(RoleAction::getAction));
    }

    /**
     * Returns a List of action values, not a String: each set element contributes its provider's
     * stream in set iteration order, and the streams are joined one after another.
     */
    private static Object roleActionToString(Set<RoleAction> roleActions,
            Function<RoleAction, Stream<RoleAction>> actionsProvider) {
        return roleActions.stream()
                .flatMap(actionsProvider)
                .map(RoleAction::getAction)
                .collect(Collectors.toList());
    }

    /**
     * Uses all role actions of the shape, as opposed to the read, write or delete subsets used by
     * the methods below.
     */
    static void addTypeLevelRoles(Consumer<GraphQLDirective.Builder> directiveConsumer, Shape shape) {
        Map<String, Set<RoleAction>> allRoles =
                getAllRoles(shape.getContainedIn().getContainedIn(), shape.getId());

        if (!allRoles.isEmpty()) {
            directiveConsumer.accept(createHasRolesDirective(allRoles));
        }
    }

    /**
     * Same flow as addTypeLevelRoles, limited to read actions; GraphQlQueryBuilder uses it for
     * query fields.
     */
    static void addQueryRoles(Consumer<GraphQLDirective.Builder> directiveConsumer, Shape shape) {
        Map<String, Set<RoleAction>> readRoles =
                getReadRoles(shape.getContainedIn().getContainedIn(), shape.getId());

        if (!readRoles.isEmpty()) {
            directiveConsumer.accept(createHasRolesDirective(readRoles));
        }
    }

    static void addEditRoles(Consumer<GraphQLDirective.Builder> directiveConsumer,
            Shape shape) {
        Map<String, Set<RoleAction>> writeRoles =
                getWriteRoles(shape.getContainedIn().getContainedIn(), shape.getId());

        if (!writeRoles.isEmpty()) {
            directiveConsumer.accept(createHasRolesDirective(writeRoles));
        }
    }

    static void addDeleteRoles(Consumer<GraphQLDirective.Builder> directiveConsumer,
            Shape shape) {
        Map<String, Set<RoleAction>> deleteRoles =
                getDeleteRoles(shape.getContainedIn().getContainedIn(), shape.getId());

        if (!deleteRoles.isEmpty()) {
            directiveConsumer.accept(createHasRolesDirective(deleteRoles));
        }
    }

    static Map<String, Set<RoleAction>> getAllRoles(SomlSchema schema, String shapeId) {
        return getRestrictions(schema, shapeId, ModelRestrictions::getAllRoleActions);
    }

    static Map<String, Set<RoleAction>> getReadRoles(SomlSchema schema, String shapeId) {
        return getRestrictions(schema, shapeId, ModelRestrictions::getReadRoleActions);
    }

    static Map<String, Set<RoleAction>> getWriteRoles(SomlSchema schema, String shapeId) {
        return getRestrictions(schema, shapeId, ModelRestrictions::getWriteRoleActions);
    }

    static Map<String, Set<RoleAction>> getDeleteRoles(SomlSchema schema, String shapeId) {
        return getRestrictions(schema, shapeId, ModelRestrictions::getDeleteRoleActions);
    }

    /**
     * The mapper is applied to the whole shape's restrictions; the empty fallback map is
     * immutable, so callers must not modify the result.
     */
    private static Map<String, Set<RoleAction>> getRestrictions(SomlSchema schema, String shapeId,
            Function<ShapeRestrictions, Map<String, Set<RoleAction>>> mapper) {
        ShapeRestrictions shapeRestrictions =
                schema.getRbac().getRestrictions().getShapeRestrictions(shapeId);
        if (shapeRestrictions != null) {
            return mapper.apply(shapeRestrictions);
        }
        return Collections.emptyMap();
    }

    static Map<String, Set<RoleAction>> getAllPropertyRoles(String shapeName, String propertyShape,
            SomlSchema somlSchema) {
        return getPropertyRestrictions(shapeName, propertyShape, somlSchema,
                ModelRestrictions::getAllRoleActions);
    }

    static Map<String, Set<RoleAction>> getPropertyReadRoles(String shapeName, String propertyShape,
            SomlSchema somlSchema) {
        return getPropertyRestrictions(shapeName, propertyShape, somlSchema,
                ModelRestrictions::getReadRoleActions);
    }

    static Map<String, Set<RoleAction>> getPropertyWriteRoles(String shapeName,
            String propertyShape, SomlSchema somlSchema) {
        return getPropertyRestrictions(shapeName, propertyShape, somlSchema,
                ModelRestrictions::getWriteRoleActions);
    }

    /**
     * Unlike getRestrictions, the mapper is applied to the restrictions of a single property; a
     * shape without restrictions still yields the immutable empty map.
     */
    private static Map<String, Set<RoleAction>> getPropertyRestrictions(String shapeName,
            String propertyShape, SomlSchema somlSchema,
            Function<ModelRestrictions, Map<String, Set<RoleAction>>> mapper) {
        ShapeRestrictions shapeRestrictions =
                somlSchema.getRbac().getRestrictions().getShapeRestrictions(shapeName);
        if (shapeRestrictions != null) {
            return mapper.apply(shapeRestrictions.getPropertyRestrictions(propertyShape));
        }
        return Collections.emptyMap();
    }
}
