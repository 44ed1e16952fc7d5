/*
 * Declares the hasRole directive and the Role input type that its roles argument refers to. build
 * registers the input type as an additional schema type and then adds the directive definition,
 * which carries no argument value. The field names come from the GraphQlRbac constants, so the
 * maps GraphQlRbac puts into directive values match this type.
 */
package com.zenvatra.platform;

import com.zenvatra.models.SomlSchema;

import graphql.Scalars;
import graphql.introspection.Introspection;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLSchema;

import java.util.Collections;

public class GraphQlRbacBuilder implements GraphQlSchemaBuilderExtension {


    /**
     * Both steps are needed: the directive's argument names Role only through a type reference,
     * and the additional type added here is what that reference resolves to. Neither somlSchema
     * nor the options are read.
     */
    @Override
    public void build(final SomlSchema somlSchema, final GraphQLSchema.Builder schemaBuilder, final Options options) {
        createHasRoleInputType(somlSchema, schemaBuilder);
        addRoleDirectiveToSchema(schemaBuilder);
    }

    /**
     * We add the directive directly to the definition and tell graphql we can also use it
     * as argument by specifying the input type.
     *
     * @param schemaBuilder
     */
    private void addRoleDirectiveToSchema(final GraphQLSchema.Builder schemaBuilder) {
        // The empty map leaves the roles argument without a value, so this is only a declaration;
        // concrete role lists are attached per shape or field by the GraphQlRbac add*Roles
        // helpers.
        GraphQLDirective.Builder roleDirective = GraphQlRbac.createHasRolesDirective(Collections.emptyMap());

        // The locations are query and mutation operations, object and interface types, field
        // definitions, input objects and input fields.
        schemaBuilder.additionalDirective(roleDirective
                .validLocations(Introspection.DirectiveLocation.QUERY, Introspection.DirectiveLocation.MUTATION,
                                Introspection.DirectiveLocation.OBJECT, Introspection.DirectiveLocation.INTERFACE,
                                Introspection.DirectiveLocation.FIELD_DEFINITION,
                                Introspection.DirectiveLocation.INPUT_OBJECT,
                                Introspection.DirectiveLocation.INPUT_FIELD_DEFINITION)
                .build());
    }

    private void createHasRoleInputType(final SomlSchema somlSchema, final GraphQLSchema.Builder schemaBuilder) {
        GraphQLInputObjectType.Builder roleTypeBuilder = GraphQLInputObjectType.newInputObject()
                .name(GraphQlRbac.ROLE_TYPE)
                .description("Available roles for the hasRole directive");
        // name is a required String, while actions and not_actions use the non-null list type
        // built by GraphQlTypeUtil.
        GraphQLInputObjectField.Builder nameField = GraphQLInputObjectField.newInputObjectField()
                .name(GraphQlRbac.ROLE_NAME)
                .type(new GraphQLNonNull(Scalars.GraphQLString));
        GraphQLInputObjectField.Builder actionsField = GraphQLInputObjectField.newInputObjectField()
                .name(GraphQlRbac.ROLE_ACTIONS)
                .type(GraphQlTypeUtil.newNonNullListType(Scalars.GraphQLString));
        GraphQLInputObjectField.Builder notActionsField = GraphQLInputObjectField.newInputObjectField()
                .name(GraphQlRbac.ROLE_NOT_ACTIONS)
                .type(GraphQlTypeUtil.newNonNullListType(Scalars.GraphQLString));
        roleTypeBuilder.field(nameField).field(actionsField).field(notActionsField);
        schemaBuilder.additionalType(roleTypeBuilder.build());
    }
}
