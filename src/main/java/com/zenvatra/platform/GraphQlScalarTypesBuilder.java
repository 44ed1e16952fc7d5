package com.zenvatra.platform;

import com.zenvatra.models.SomlSchema;

import graphql.Scalars;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLTypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class takes care of building the input types for the scalar types. For each scalar, 2
 * filter input objects and one update input object type will be added to the list of additional
 * types. The filter input objects share the scalar name and have suffixes attached to it.
 * </p>
 * <p>
 * The first one has id
 * <code>{scalarName}_Where</code>
 * and is meant for single-value fields - e.g. {@code String_Where}.
 * </p>
 * <p>
 * The second one has id
 * <code>{scalarName}_Where_Multi</code>
 * and is meant for multi-value fields. In addition to the fields of the first one it includes
 * the object-wide comparisons.
 * </p>
 * <p>
 * The third input object type is used for updating multi-value fields. It has a value field,
 * a patch field and a replace flag, e.g. {@code String_Multi_Value_Input}.
 * </p>
 *
 */
public class GraphQlScalarTypesBuilder implements GraphQlSchemaBuilderExtension {

    /**
     * This is a copy of the shared scalar map, so changes here do not reach GraphQlTypeUtil's map.
     */
    private Map<String, GraphQLScalarType> scalarTypeMap;

    private static final String FILTER_OBJECTS_SUFFIX = "_Where";

    private static final String FILTER_MULTI_SUFFIX = "_Multi";

    private static final String MULTIVALUE_INPUT = "_Multi_Value_Input";

    public GraphQlScalarTypesBuilder() {
        scalarTypeMap = new HashMap<>(GraphQlTypeUtil.getScalarTypeMap());
    }

    @Override
    public void build(SomlSchema somlSchema, GraphQLSchema.Builder schemaBuilder, GraphQlSchemaBuilderExtension.Options options) {
        // Three input types are made per scalar, for example Int_Where_Multi, Int_Where and
        // Int_Multi_Value_Input. HashMap order decides the order they are registered in.
        for (final GraphQLScalarType scalarType : scalarTypeMap.values()) {
            buildScalarFilterInputObject(schemaBuilder, scalarType, true);
            buildScalarFilterInputObject(schemaBuilder, scalarType, false);
            buildScalarUpdateInputObject(schemaBuilder, scalarType);
        }
    }

    private void buildScalarFilterInputObject(final GraphQLSchema.Builder schemaBuilder, final GraphQLScalarType scalarType, final boolean addMultiComparisons) {

        final String scalarName = scalarType.getName();

        // For example, "Int" gives "Int_Where", and "Int_Where_Multi" when multi comparisons are
        // added.
        String ioName = scalarName;
        ioName += FILTER_OBJECTS_SUFFIX;
        String description = scalarName + " comparisons";
        if (addMultiComparisons) {
            ioName += FILTER_MULTI_SUFFIX;
            description += " for multi-value fields";
        } else {
            description += " for single-value fields";
        }

        GraphQLInputObjectType.Builder ioBuilder = GraphQLInputObjectType.newInputObject().name(ioName).description(description);

        // The common filters take lists of this same input type. A type reference is used because
        // the type is not built yet.
        ioBuilder.fields(addScalarFieldsIo(FilterMap.getCommonFiltersMap(), scalarName, new GraphQLList(new GraphQLNonNull(new GraphQLTypeReference(ioName)))));
        ioBuilder.fields(addScalarFieldsIo(FilterMap.getEqualityFiltersMap(), scalarName, scalarType));

        // ID gets no string or number comparisons.
        if (!scalarName.equals(Scalars.GraphQLID.getName())) {
            ioBuilder.fields(addScalarFieldsIo(FilterMap.getStringNumberFiltersMap(), scalarName, scalarType));
        }

        // List filters reject null items.
        ioBuilder.fields(addScalarFieldsIo(FilterMap.getListFiltersMap(), scalarName, new GraphQLList(new GraphQLNonNull(scalarType))));

        // Only String and ID get string filters, typed as String even for ID.
        if (scalarName.equals(Scalars.GraphQLString.getName()) || scalarName.equals(Scalars.GraphQLID.getName())) {
            ioBuilder.fields(addScalarFieldsIo(FilterMap.getStringFiltersMap(), scalarName, Scalars.GraphQLString));
        }

        if (addMultiComparisons) {
            // Object-wide filters appear only on the _Multi variant and nest that same type.
            ioBuilder.fields(addScalarFieldsIo(FilterMap.getObjectAllFiltersMap(), scalarName, new GraphQLTypeReference(ioName)));
        }

        schemaBuilder.additionalType(ioBuilder.build());
    }

    private List<GraphQLInputObjectField> addScalarFieldsIo(final Map<String, String> filterMap, final String scalarName, final GraphQLInputType inputType) {
        final List<GraphQLInputObjectField> newFields = new ArrayList<>();
        for (final Map.Entry<String, String> entry : filterMap.entrySet()) {
            // Each map value is a format pattern given the scalar name. Extra arguments are
            // ignored, but a second placeholder would throw MissingFormatArgumentException.
            String description = String.format(entry.getValue(), scalarName);
            newFields.add(GraphQLInputObjectField.newInputObjectField().name(entry.getKey()).description(description).type(inputType).build());

        }

        return newFields;
    }

    /**
     * Values are added through "value". "patch" replaces matching values. "replace" overwrites all
     * values and defaults to false.
     */
    private void buildScalarUpdateInputObject(final GraphQLSchema.Builder schemaBuilder, final GraphQLScalarType scalarType) {
        String name = scalarType.getName() + MULTIVALUE_INPUT;
        GraphQLInputObjectType.Builder ioBuilder = GraphQLInputObjectType.newInputObject().name(name);

        ioBuilder.description("Input for updating multi-value " + scalarType.getName() + " fields");
        ioBuilder.field(GraphQLInputObjectField.newInputObjectField()
                                   .name("value")
                                   .description("Values to add to the affected property")
                                   .type(new GraphQLList(new GraphQLNonNull(scalarType))))
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("patch")
                        .type(scalarType)
                        .description("Replace values matching this property. Cannot be combined with replace"))
                .field(GraphQLInputObjectField.newInputObjectField()
                                   .name("replace")
                                   .description("Overwrite all values for this property. Defaults to false.")
                                   .type(Scalars.GraphQLBoolean)
                                   .defaultValue(false));

        schemaBuilder.additionalType(ioBuilder.build());
    }
}
