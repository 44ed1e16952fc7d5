/*
 * Builds the GraphQL directives used in generated schemas: descr, which holds a description in a
 * non-null string argument named "_", nameAlias, and constraints. Without a property shape,
 * constraints is a definition that declares all four arguments without values and is valid on
 * field definitions. With a shape, it carries only the values that the shape sets, converted to
 * each argument's type.
 */
package com.zenvatra.platform;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.soaas.common.ObjectsUtil;

import graphql.Scalars;
import graphql.introspection.Introspection;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLNonNull;

/**
 * Utility for building directives
 */
class DirectivesBuilder {
    private DirectivesBuilder() {
    }

    static GraphQLDirective.Builder createDescriptionDirectiveBuilder( String description ) {
        GraphQLDirective.Builder descrDirectiveBuilder = GraphQLDirective.newDirective().name( "descr" );
        GraphQLArgument.Builder descriptionArgumentBuilder = GraphQLArgument.newArgument()
                .name( "_" )
                .type( new GraphQLNonNull( Scalars.GraphQLString ) );
        // A null description leaves the argument without a value, which gives the bare definition
        // form.
        if ( null != description ) {
            descriptionArgumentBuilder.value( description );
        }
        descrDirectiveBuilder.argument( descriptionArgumentBuilder );

        return descrDirectiveBuilder;
    }

    static GraphQLDirective createNameAliasDirective( boolean schemaDefinition ) {
        GraphQLDirective.Builder nameAliasDirectiveBuilder = GraphQLDirective.newDirective().name( "nameAlias" );
        // Only the schema-definition form declares where the directive may be placed.
        if (schemaDefinition) {
            nameAliasDirectiveBuilder.validLocation( Introspection.DirectiveLocation.FIELD_DEFINITION );
            nameAliasDirectiveBuilder.validLocation( Introspection.DirectiveLocation.INPUT_FIELD_DEFINITION );
        }

        return nameAliasDirectiveBuilder.build();
    }

    static GraphQLDirective createConstraintsDirective( PropertyShape propShape ) {
        GraphQLDirective.Builder constraintDirective = createConstraintDirective();

        if ( propShape == null ) {
            constraintDirective.validLocation( Introspection.DirectiveLocation.FIELD_DEFINITION );
            constraintDirective.argument( GraphQlFieldArgumentBuilder.minCount() );
            constraintDirective.argument( GraphQlFieldArgumentBuilder.maxCount() );
            constraintDirective.argument( GraphQlFieldArgumentBuilder.valuesIn() );
            constraintDirective.argument( GraphQlFieldArgumentBuilder.valuesListExclusive() );
        } else {
            // A missing minimum becomes 0, so minCount is always present in the shape form.
            int minValue = ObjectsUtil.getOrDefault( propShape.getMin(), 0 );
            constraintDirective.argument( GraphQlFieldArgumentBuilder.minCount()
                    .value( minValue ) );
            // An absent max, or "inf" in any letter case, means unbounded and leaves maxCount out.
            // Any other text must parse as an integer, so "5" gives maxCount 5, and non-numeric
            // text throws NumberFormatException.
            if ( propShape.getMax() != null && !"inf".equalsIgnoreCase( propShape.getMax() ) ) {
                int maxValue = Integer.parseInt( propShape.getMax() );
                constraintDirective.argument( GraphQlFieldArgumentBuilder.maxCount()
                        .value( maxValue ) );
            }

            if ( propShape.getValuesIn() != null && !propShape.getValuesIn()
                    .isEmpty() ) {
                // The values collection is passed as its toString text, because the valuesIn
                // argument is a string.
                constraintDirective.argument( GraphQlFieldArgumentBuilder.valuesIn()
                        .value( propShape.getValuesIn()
                                .toString() ) );
            }

            // Boolean.TRUE.equals treats null as false, so the argument appears only when the
            // shape explicitly sets true.
            if ( Boolean.TRUE.equals( propShape.isValuesListExclusive() ) ) {
                constraintDirective.argument( GraphQlFieldArgumentBuilder.valuesListExclusive()
                        .value( true ) );
            }
        }

        return constraintDirective.build();
    }

    private static GraphQLDirective.Builder createConstraintDirective() {
        return GraphQLDirective.newDirective().name( "constraints" )
                .description( "Constraints on semantic object properties." );
    }


}
