package com.zenvatra.platform;

import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaPrinter;

/**
 * Prints a schema as SDL, with scalars and applied directives, followed by the post processing
 * that adds the directive declarations and turns comments into descriptions.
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

    public String print(GraphQLSchema schema) {
        return new SchemaPrinterPostProcessor().postProcess(printer.print(schema), schema);
    }
}
