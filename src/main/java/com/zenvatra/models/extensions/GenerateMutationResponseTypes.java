/*
 * For non-internal schemas with a vocab prefix, adds a synthetic "<id>_Mutation_Response" shape
 * inheriting MutationResponse for every shape except system shapes and existing response shapes.
 * It then calls expandSchema so the new shapes take part in the expanded schema.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.Properties;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.sanitizing.SchemaSanitizerUtils;
import com.zenvatra.soaas.common.StringManipulation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * For all classes generate mutation response classes.
 */
@Order(50)
public class GenerateMutationResponseTypes implements SchemaExtension {

    /**
     * HealthCheck is removed from the exclusion set, so it does get a mutation response shape.
     */
    private static final Set<String> SYSTEM_SHAPES =
            Shapes.SYSTEM_SHAPES.stream().filter(Predicate.isEqual("HealthCheck").negate()).collect(Collectors.toSet());
    public static final String MUTATION_RESPONSE_SUFFIX = "_Mutation_Response";

    @Override
    public boolean canHandle(SomlSchema somlSchema) {
        // A null getInternal counts as not internal.
        return !Boolean.TRUE.equals(somlSchema.getInternal()) && somlSchema.getSpecialPrefixes().getVocabPrefix().isPresent();
    }

    @Override
    public void process(SomlSchema somlSchema) {
        Shapes objects = somlSchema.getObjects();
        // Iterating over a copy lets computeIfAbsent add to objects during the loop, and lets the
        // removals below leave objects itself unchanged.
        Map<String, Shape> typesCopy = new LinkedHashMap<>(objects);
        typesCopy.keySet().removeAll(SYSTEM_SHAPES);
        // Prevents responses of responses such as "X_Mutation_Response_Mutation_Response".
        typesCopy.keySet().removeIf(name -> name.endsWith(MUTATION_RESPONSE_SUFFIX));

        // computeIfAbsent keeps any shape that already uses the response name.
        typesCopy.forEach((name, shape) ->
                objects.computeIfAbsent(name + MUTATION_RESPONSE_SUFFIX,
                        newName -> createMutationResponseFor(newName, shape))
        );
        somlSchema.expandSchema();
    }

    private Shape createMutationResponseFor(String newName, Shape base) {
        Shape shape = new Shape(true);

        shape.setId(newName);
        shape.setDescr("System generated type used for mutation response for " + SchemaSanitizerUtils.sanitizeValue(base.getId()));
        shape.setInherits("MutationResponse");
        shape.setSynthetic(Boolean.TRUE);

        PropertyShape typeProperty = new PropertyShape(true);
        // Colons become underscores and the first character is lowercased. For example,
        // "ex:Person" gives the property name "ex_Person", and "Person" gives "person".
        String shapeId = StringManipulation.replaceColonWithUnderscore(base.getId());
        // Name should be composed of prefix and name for uniqueness, which is separated by underscore
        typeProperty.setName(StringUtils.uncapitalize(Character.toLowerCase(shapeId.charAt(0)) + shapeId.substring(1)));
        typeProperty.setRange(base.getId());
        // The response holds at most one reference to the affected type.
        typeProperty.setMax("1");
        typeProperty.setDescr("Contains references to all affected " + SchemaSanitizerUtils.sanitizeValue(shapeId) + " objects");

        Properties properties = new Properties(true);
        properties.put(typeProperty.getName(), typeProperty);
        // The property and the properties map are linked back to their containers in both
        // directions.
        typeProperty.setContainedIn(properties);
        shape.setProps(properties);

        properties.setContainedIn(shape);
        return shape;
    }
}
