package com.zenvatra.platform;

import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;

import graphql.schema.GraphQLSchema;

/**
 * Interface for schema extension building - it uses a builder to populate with the required missing objects/classes.
 *
 */
public interface GraphQlSchemaBuilderExtension {

    /**
     * Populates the schema builder with the types this extension provides.
     *
     * @param somlSchema the content of this schema should be used to populate the new builder
     * @param schemaBuilder the {@link GraphQLSchema.Builder} to use
     * @param options the options used during schema creation
     * @throws SomlConversionException if the models contain invalid values
     */
    void build(SomlSchema somlSchema, GraphQLSchema.Builder schemaBuilder, Options options) throws SomlConversionException;

    /**
     * These are immutable flags fixed at construction and passed unchanged to every extension.
     */
    class Options {
        private final boolean mutationsEnabled;
        private final boolean generationEnabled;

        public Options(boolean mutationsEnabled, boolean generationEnabled) {
            this.mutationsEnabled = mutationsEnabled;
            this.generationEnabled = generationEnabled;
        }

        public boolean areMutationsEnabled() {
            return mutationsEnabled;
        }

        public boolean isGenerationEnabled() {
            return generationEnabled;
        }
    }
}
