package com.zenvatra.platform;

import graphql.introspection.Introspection;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeUtil;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SchemaPrinterPostProcessor {

    /**
     * MULTILINE makes ^ and $ match at each line. Group 1 keeps the indentation and group 2 the
     * text after '#', so only lines whose first non-blank character is '#' match.
     */
    public static final Pattern GRAPHQL_COMMENT_PATTERN = Pattern.compile("^(\\s*)#(.*)$", Pattern.MULTILINE);
    private static final List<String> defaultDirectives = Stream.of("include", "skip", "defer")
        .collect(Collectors.toCollection(CopyOnWriteArrayList::new));

    /**
     * Names a directive whose declaration is never printed, as for include, skip and defer.
     */
    static void addDefaultDirective(String directiveName) {
        if (!defaultDirectives.contains(directiveName)) {
            defaultDirectives.add(directiveName);
        }
    }

    /**
     * Output is the non-default directive declarations, a blank line, then sourceString. After
     * that, every '#' comment line in the whole text becomes a quoted string.
     */
    String postProcess(String sourceString, GraphQLSchema schema) {
        StringBuilder directivesBuilder = new StringBuilder();
        addSchemaDirectivesToPrint(sourceString, schema, directivesBuilder);

        return replaceCommentWithPlainString(directivesBuilder.toString());
    }

    private void addSchemaDirectivesToPrint(String sourceString, GraphQLSchema schema, StringBuilder directivesBuilder) {
        for (GraphQLDirective directive : schema.getDirectives()) {
            // The include, skip and defer directives, and those registered through
            // addDefaultDirective, are never declared in the output.
            if(!defaultDirectives.contains(directive.getName())) {
                directivesBuilder
                    .append("directive @").append(directive.getName()).append(directive.getArguments().isEmpty() ? "" : "(");
                GraphQLArgument argument;
                Iterator<GraphQLArgument> it = directive.getArguments().iterator();
                while (it.hasNext()) {
                    argument = it.next();
                    directivesBuilder
                        .append(argument.getName())
                        .append(":")
                        .append(GraphQLTypeUtil.simplePrint(argument.getType()));
                    if (it.hasNext()) {
                        directivesBuilder.append(", ");
                    }
                }
                directivesBuilder.append(directive.getArguments().isEmpty() ? " on " : ") on ");

                // Locations are joined with " | ", for example "directive @x(a:String!) on FIELD |
                // OBJECT". A directive with no arguments prints no parentheses.
                Iterator<Introspection.DirectiveLocation> locationIterator = directive.validLocations().iterator();
                while(locationIterator.hasNext()) {
                    directivesBuilder.append(locationIterator.next().name());
                    if(locationIterator.hasNext()) {
                        directivesBuilder.append(" | ");
                    }
                }
                directivesBuilder.append("\n");
            }
        }
        directivesBuilder.append("\n").append(sourceString);
    }

    /**
     * Utility to replace GraphQL comments with plain strings.
     *
     * @param sourceString string to be processed
     * @return Altered GraphQl SDL with comments converted to strings
     */
    private String replaceCommentWithPlainString(String sourceString) {
        Matcher regexMatcher = GRAPHQL_COMMENT_PATTERN.matcher(sourceString);
        // For example, the line `  # note` becomes `  " note"`. The space after '#' is kept inside
        // the quotes.
        return regexMatcher.replaceAll("$1\"$2\"");
    }
}
