package com.zenvatra.platform;

import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaPrinter;

/**
 * Prints a schema as SDL, with scalars and applied directives, then lets the post processor add
 * the directive declarations and turn comments into descriptions.
 */
public class OntoGraphQlSchemaPrinter {

    private final SchemaPrinter printer = new SchemaPrinter(SchemaPrinter.Options.defaultOptions()
            .includeScalarTypes(true)
            .includeExtendedScalarTypes(true)
            .includeDirectives(true));

    /**
     * Names a directive whose declaration is not printed, like include and skip.
     */
    public static void registerDefaultDirective(String directiveName) {
        SchemaPrinterPostProcessor.addDefaultDirective(directiveName);
    }

    /**
     * The printer's own directive declarations are left out (a copy of the schema without
     * directives is printed), because the post processor writes them.
     */
    public String print(GraphQLSchema schema) {
        String sdl = printer.print(schema.transform(GraphQLSchema.Builder::clearDirectives));
        return new SchemaPrinterPostProcessor().postProcess(sdl, schema);
    }
}
