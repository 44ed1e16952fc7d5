package com.zenvatra.models;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Resolves the RDF property for a property of a schema object. Implementations are discovered through
 * {@link ServiceLoader}.
 */
public interface RdfPropertyResolver {

    /**
     * @param shape the schema object to resolve for
     * @param property The property of the object that we need to resolve the RDF property for
     * @return the RDF property for the given object property
     */
    String resolve(Shape shape, PropertyShape property);

    /**
     * The first non-null answer wins, in ServiceLoader discovery order. The result is empty when
     * no provider is registered or all return null.
     */
    static Optional<String> resolveProperty(Shape shape, PropertyShape property) {
        return RdfPropertyResolverLoader.load().stream().map(res -> res.resolve(shape, property)).filter(Objects::nonNull).findFirst();
    }

    /**
     * Singleton lazy loading.
     */
    class RdfPropertyResolverLoader {
        /**
         * Providers are discovered once, when the loader class is first initialised; providers
         * made available later are never seen.
         */
        private static final RdfPropertyResolverLoader INSTANCE = new RdfPropertyResolverLoader();

        private final List<RdfPropertyResolver> rdfPropResolvers;

        private RdfPropertyResolverLoader() {
            rdfPropResolvers = loadRdfPropResolvers();
        }

        static List<RdfPropertyResolver> load() {
            return INSTANCE.rdfPropResolvers;
        }

        private List<RdfPropertyResolver> loadRdfPropResolvers() {
            List<RdfPropertyResolver> resolvers = new LinkedList<>();
            ServiceLoader<RdfPropertyResolver> sl = ServiceLoader.load(RdfPropertyResolver.class);
            for (RdfPropertyResolver rdfPropertyResolver : sl) {
                resolvers.add(rdfPropertyResolver);
            }
            return resolvers;
        }
    }

}
