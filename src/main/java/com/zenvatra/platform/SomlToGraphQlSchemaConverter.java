/*
 * Converts a SOML model into a graphql-java schema in two stages: every builder extension found
 * through ServiceLoader adds to one shared GraphQLSchema.Builder, then every transformer found the
 * same way rewrites the built schema in turn, each taking the previous one's output. Whether
 * mutations are generated combines the service-level flag with the model's own setting. Builder
 * and transformer lists are loaded once per instance and cached; transformers are initialised with
 * the builder list, so builders must be loaded first.
 */
package com.zenvatra.platform;

import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaConverter;
import com.zenvatra.platform.transformer.ApolloGraphQlSchemaTransformer;
import com.zenvatra.platform.transformer.GraphQlSchemaTransformer;

import graphql.GraphQLException;
import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SomlToGraphQlSchemaConverter implements SomlSchemaConverter<GraphQLSchema> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SomlToGraphQlSchemaConverter.class);
    private final boolean enableMutations;
    private final boolean enableGeneration;
    private final boolean enableFederation;

    private List<GraphQlSchemaBuilderExtension> builders;
    private List<GraphQlSchemaTransformer> transformers;


    public SomlToGraphQlSchemaConverter() {
        this(true, true, false);
    }

    public SomlToGraphQlSchemaConverter(boolean enableMutations, boolean enableGeneration, boolean enableFederation) {
        this.enableMutations = enableMutations;
        this.enableGeneration = enableGeneration;
        this.enableFederation = enableFederation;

        // Builders must load first: getTransformers passes the builders field straight to each
        // transformer's init, so reversing these calls would hand them null.
        getBuilders();
        getTransformers();
    }

    @Override
    public GraphQLSchema convert(SomlSchema somlSchema) throws SomlConversionException {
        // Setting whether mutations will be enabled for this schema
        // Enabled if mutations are enabled on a service level and enabled in the model
        boolean localMutationsEnabled = areMutationsEnabled(somlSchema);
        long startTime = System.currentTimeMillis();
        GraphQLSchema.Builder schemaBuilder = GraphQLSchema.newSchema();

        GraphQlSchemaBuilderExtension.Options options =
            new GraphQlSchemaBuilderExtension.Options(localMutationsEnabled, enableGeneration);
        // Builders run in ServiceLoader discovery order against one builder; only GraphQLException
        // is wrapped into SomlConversionException, keeping its message, while other runtime
        // exceptions propagate unchanged.
        for (GraphQlSchemaBuilderExtension builder : getBuilders()) {
            try {
                builder.build(somlSchema, schemaBuilder, options);
            } catch (GraphQLException gqe) {
                throw new SomlConversionException(gqe.getMessage(), gqe);
            }
        }
        GraphQLSchema schema = schemaBuilder.build();

        for (GraphQlSchemaTransformer transformer: getTransformers()) {
            schema = transformer.transform(schema);
        }

        // The guard skips printing the whole schema to text when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new OntoGraphQlSchemaPrinter().print(schema));
        }

        LOGGER.info("Outputting GraphQL schema. Conversion took {} ms.", (System.currentTimeMillis() - startTime));

        return schema;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private boolean areMutationsEnabled(SomlSchema somlSchema) throws SomlConversionException {
        // True only when the model sets mutations to true; an absent or false setting counts as
        // not explicitly enabled.
        boolean mutationsExplicitlyEnabledInModel = somlSchema.getConfig().areMutationsEnabled()
            .filter(Predicate.isEqual(true))
            .isPresent();

        if (!enableMutations && mutationsExplicitlyEnabledInModel) {
            LOGGER.warn("Mutations are disabled for the SOAAS instance. Cannot enable them for model: {}",
                somlSchema.getId());
            throw new SomlConversionException("Mutations are disabled for the SOAAS instance");
        }

        // Here the service flag is the gate: service on and model unset gives true, service on and
        // model false gives false, service off gives false without error, and service off with
        // model true has already thrown above.
        boolean localMutationsEnabled = enableMutations && somlSchema.getConfig()
            .areMutationsEnabled()
            .orElse(enableMutations);

        if (!localMutationsEnabled) {
            LOGGER.warn("Mutations are disabled for model: {}", somlSchema.getId());
        }
        return localMutationsEnabled;
    }

    public String convertSomlToGraphQlString(SomlSchema somlSchema) throws SomlConversionException {
        OntoGraphQlSchemaPrinter printer = new OntoGraphQlSchemaPrinter();
        return printer.print(convert(somlSchema));
    }


    /**
     * Discovered on first call and cached, so later calls reuse the same extension instances for
     * every conversion.
     */
    private List<GraphQlSchemaBuilderExtension> getBuilders() {
        if (this.builders == null) {
            ServiceLoader<GraphQlSchemaBuilderExtension> extensionServiceLoader =
                ServiceLoader.load(GraphQlSchemaBuilderExtension.class);
            List<GraphQlSchemaBuilderExtension> schemaBuilders = new ArrayList<>();
            extensionServiceLoader.forEach(schemaBuilders::add);
            this.builders = schemaBuilders;
        }
        return builders;
    }

    private List<GraphQlSchemaTransformer> getTransformers() {
        if(this.transformers == null) {
            ServiceLoader<GraphQlSchemaTransformer> transformerServiceLoader = ServiceLoader.load(GraphQlSchemaTransformer.class);
            List<GraphQlSchemaTransformer> schemaTransformers = new ArrayList<>();
            transformerServiceLoader.forEach(schemaTransformers::add);
            // The Apollo federation transformer is dropped unless federation was enabled at
            // construction; other transformers always stay.
            if(!enableFederation) {
                schemaTransformers.removeIf(ApolloGraphQlSchemaTransformer.class::isInstance);
            }
            schemaTransformers.forEach(tfmr -> tfmr.init(builders));

            this.transformers = schemaTransformers;
        }
        return transformers;
    }
}
