/*
 * Builds the root "Mutation" object type and the input and response types it points to, from the
 * objects of a SomlSchema. build walks every shape and skips ignored and synthetic ones. Queryable
 * shapes get create, update and delete fields, or only update when abstract, and
 * addMutationInputTypes then registers the named types those fields reference. Almost every type
 * is linked by GraphQLTypeReference, with names made of the normalized shape id plus fixed
 * suffixes, so each referenced name has to be registered on the schema builder. The static
 * ignoreShapeIds set is shared by all instances and only takes effect for ignoreShapeId calls made
 * before build runs.
 */
package com.zenvatra.platform;

import static com.zenvatra.platform.GraphQlPropertyTypeCalculator.computeInputGraphQlType;
import static com.zenvatra.platform.GraphQlTypeUtil.getBaseTypes;
import static com.zenvatra.platform.GraphQlTypeUtil.getNotQueryableTypes;
import static com.zenvatra.platform.GraphQlTypeUtil.newArgument;
import static com.zenvatra.platform.GraphQlTypeUtil.newNonNullList;
import static com.zenvatra.platform.GraphQlTypeUtil.newNonNullListReferenceType;
import static com.zenvatra.platform.GraphQlTypeUtil.newNonNullListType;
import static com.zenvatra.platform.GraphQlTypeUtil.newNonNullReference;
import static com.zenvatra.soaas.common.StringManipulation.replaceColonWithUnderscore;
import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLID;
import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;
import static graphql.schema.GraphQLInputObjectType.newInputObject;
import static graphql.schema.GraphQLObjectType.newObject;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.uncapitalize;

import com.google.common.collect.ImmutableSet;
import com.zenvatra.models.Configs;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.RoleAction;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;

import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputObjectType.Builder;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeReference;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.NoArgsConstructor;
import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor
public class GraphQlMutationBuilder implements GraphQlSchemaBuilderExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Public because other builders refer to the response type by name; for a normalized id Person
     * the response type is Person_Mutation_Response.
     */
    public static final String MUTATION_RESPONSE_SUFFIX = "_Mutation_Response";
    private static final String OBJECTS_ARGUMENT = "objects";
    private static final String CREATE_INPUT_SUFFIX = "_Create_Input";
    private static final String UPDATE_INPUT_SUFFIX = "_Update_Input";
    private static final String DELETE_INPUT_FILTER = "_Delete_Filter";
    private static final String CREATE_PREFIX = "create_";
    private static final String UPDATE_PREFIX = "update_";
    private static final String DELETE_PREFIX = "delete_";
    private static final String WHERE = "where";
    private static final String FILTER_OBJECTS_SUFFIX = "_Where";
    private static final String FILTER_MULTI_SUFFIX = "_Multi";
    private static final String NESTED_SUFFIX = "_Nested";
    private static final String MULTIVALUE_INPUT = "_Multi_Value_Input";
    private static final String ID_NAME = "ID";
    /**
     * Shape ids for which addMutationInputTypes registers no create, update, nested, response or
     * delete-filter types.
     */
    private static final Set<String> NONE_MUTATION_INPUTS = ImmutableSet.
        <String>builder().
        add("MutationResponse", "Nameable").
        addAll(Shapes.AFFECTED_TYPES).build();
    /**
     * Static and mutable, so ids added through ignoreShapeId apply to every later build call in
     * the same class loader; nothing shown ever removes entries.
     */
    private static Set<String> ignoreShapeIds = new HashSet<>();

    /**
     * Creates the root mutations.
     *
     * @param somlSchema the source schema to generate bindings for
     */

    @Override
    public void build(SomlSchema somlSchema, GraphQLSchema.Builder schemaBuilder, GraphQlSchemaBuilderExtension.Options options) {
        // When mutations are disabled no Mutation root type is set on the schema builder at all.
        if (!options.areMutationsEnabled()) {
            return;
        }
        val mutationBuilder = newObject().name("Mutation");
        mutationBuilder.description("Root mutations");
        // Generate compound types for each data object
        for (Shape singleShape : somlSchema.getObjects().values()) {
            // Ignored ids are checked first, so an ignored shape produces neither fields nor input
            // types, even if it is Literal.
            if (ignoreShapeIds.contains(singleShape.getId())) {
                // skip this shape if it should be ignored
                continue;
            }
            if (singleShape.isSynthetic()) {
                // skip synthetic shapes
                continue;
            }

            // Create Mutations on objects
            if (!getNotQueryableTypes().contains(singleShape.getId())) {
                // Abstract shapes cannot be instantiated, so only concrete shapes get create and
                // delete fields; input types are still registered for both kinds.
                if (!singleShape.isAbstract()) {
                    mutationBuilder.field(getCreateType(singleShape, somlSchema.getConfig()));
                    mutationBuilder.field(getUpdateType(singleShape, somlSchema.getConfig()));
                    mutationBuilder.field(getDeleteType(singleShape, somlSchema.getConfig()));
                } else {
                    mutationBuilder.field(getUpdateType(singleShape, somlSchema.getConfig()));
                }
                addMutationInputTypes(singleShape, schemaBuilder, options);
            } else {
                if (isLiteral(singleShape)) {
                    addMutationLiteralInputTypes(singleShape, schemaBuilder, options);
                }
            }
        }
        // Built only after the loop, because GraphQLObjectType is immutable once built.
        val mutation = mutationBuilder.build();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(mutation.toString());
        }

        schemaBuilder.mutation(mutation);
    }

    /**
     * Registers Literal_Update_Input_Multi_Value_Input and, through createRootMutationType with
     * isCreate true, Literal_Create_Input, which that multi-value input references; no
     * Literal_Update_Input is built here.
     */
    private void addMutationLiteralInputTypes(Shape literal, GraphQLSchema.Builder builder, GraphQlSchemaBuilderExtension.Options options) {
        buildLiteralUpdateInputObject(builder);
        boolean generationEnabled = options.isGenerationEnabled();
        builder.additionalType(createRootMutationType(literal, generationEnabled, true));
    }

    private void buildLiteralUpdateInputObject(GraphQLSchema.Builder schemaBuilder) {
        // Resolves to "Literal_Update_Input_Multi_Value_Input", the name
        // generateLiteralMutationField references for literal properties in update inputs.
        String name = "Literal" + UPDATE_INPUT_SUFFIX + MULTIVALUE_INPUT;
        GraphQLInputObjectType.Builder ioBuilder = newInputObject().name(name);
        ioBuilder.description("Input for updating multi-value Literal fields");
        String literalCreate = "Literal" + CREATE_INPUT_SUFFIX;
        // Creates literal update multi value input.
        ioBuilder.field(
                GraphQLInputObjectField.newInputObjectField()
                    .name("value")
                    .description("Literal value to add to the affected property")
                    .type(newNonNullListReferenceType(literalCreate))
            )
            .field(
                GraphQLInputObjectField.newInputObjectField()
                    .name("patch")
                    .type(new GraphQLTypeReference(literalCreate))
                    .description("Replace values matching this property. Cannot be combined with replace")
            )
            .field(
                GraphQLInputObjectField.newInputObjectField()
                    .name("where")
                    .type(new GraphQLTypeReference("Literal" + FILTER_OBJECTS_SUFFIX))
                    .description("Replace values matching this filter. Cannot be combined with patch")
            )
            .field(
                GraphQLInputObjectField.newInputObjectField()
                    .name("replace")
                    .description("Overwrite all values for this property. Defaults to false.")
                    .type(GraphQLBoolean)
                    .defaultValue(false)
            );
        // The where field points to Literal_Where, which this builder does not register, so it
        // must exist elsewhere on the schema.
        schemaBuilder.additionalType(ioBuilder.build());
    }

    /**
     * Adds shape ID to the list of shapes, IDs of which should not be used to generate the mutations.
     *
     * @param id the shape ID
     */
    public static void ignoreShapeId(String id) {
        // Must be called before build to have any effect, and affects every instance because the
        // set is static.
        ignoreShapeIds.add(id);
    }

    /**
     * Returns an unbuilt field builder so build can pass it to mutationBuilder.field. The field
     * name goes through config.getMutationName, so it may differ from create_<id>. Its objects
     * argument is a non-null list of <id>_Create_Input references.
     */
    private GraphQLFieldDefinition.Builder getCreateType(Shape shape, Configs config) {
        String refName = replaceColonWithUnderscore(shape.getId());

        String creationName = CREATE_PREFIX + refName;
        val createFieldDefinitionBuilder = newFieldDefinition()
            .name(config.getMutationName(creationName))
            .description("Create mutation for " + refName)
            .type(new GraphQLTypeReference(refName + MUTATION_RESPONSE_SUFFIX))
            .argument(newArgument(OBJECTS_ARGUMENT, newNonNullListReferenceType(refName + CREATE_INPUT_SUFFIX)));
        // Edit-role directives of the shape are attached to the field through the withDirective
        // method reference.
        GraphQlRbac.addEditRoles(createFieldDefinitionBuilder::withDirective, shape);

        return createFieldDefinitionBuilder;
    }

    /**
     * Unlike create, objects is a single non-null <id>_Update_Input reference rather than a list,
     * and an optional where filter of type <id>_Where_Multi selects the objects to update.
     */
    private GraphQLFieldDefinition.Builder getUpdateType(Shape shape, Configs config) {
        String refName = replaceColonWithUnderscore(shape.getId());

        String updateName = UPDATE_PREFIX + refName;
        val updateFieldDefinitionBuilder = newFieldDefinition()
            .name(config.getMutationName(updateName))
            .description("Update mutation for " + refName)
            .type(new GraphQLTypeReference((refName + MUTATION_RESPONSE_SUFFIX)))
            .argument(newArgument(OBJECTS_ARGUMENT, newNonNullReference(refName + UPDATE_INPUT_SUFFIX)))
            .argument(newArgument(WHERE, new GraphQLTypeReference(refName + FILTER_OBJECTS_SUFFIX + FILTER_MULTI_SUFFIX)));
        GraphQlRbac.addEditRoles(updateFieldDefinitionBuilder::withDirective, shape);

        return updateFieldDefinitionBuilder;
    }

    /**
     * Takes only a non-null where argument of type <id>_Delete_Filter and carries delete roles
     * rather than edit roles.
     */
    private GraphQLFieldDefinition.Builder getDeleteType(Shape shape, Configs config) {
        String refName = replaceColonWithUnderscore(shape.getId());

        String deleteName = DELETE_PREFIX + refName;
        val deleteFieldDefinitionBuilder = newFieldDefinition()
            .name(config.getMutationName(deleteName))
            .description("Delete mutation for " + refName)
            .type(new GraphQLTypeReference((refName + MUTATION_RESPONSE_SUFFIX)))
            .argument(newArgument(WHERE, newNonNullReference(refName + DELETE_INPUT_FILTER)));
        GraphQlRbac.addDeleteRoles(deleteFieldDefinitionBuilder::withDirective, shape);

        return deleteFieldDefinitionBuilder;
    }

    /**
     * Registers the types that getCreateType, getUpdateType and getDeleteType reference by name.
     * The response and delete filter are built here; the where types are not.
     */
    private void addMutationInputTypes(Shape shape, GraphQLSchema.Builder schemaBuilder, GraphQlSchemaBuilderExtension.Options options) {
        if (!isAllowedAsInputType(shape)) {
            return;
        }
        schemaBuilder.additionalTypes(buildMutationTypes(shape, options.isGenerationEnabled()));
        schemaBuilder.additionalType(buildMutationResponseType(shape));
        // The delete filter's only field, ID, is a non-null wrapper around
        // newNonNullListType(GraphQLID), so a delete must name at least a list of ids.
        schemaBuilder.additionalType(
            generateMutationFilter(
                shape, DELETE_INPUT_FILTER,
                new GraphQLNonNull(newNonNullListType(GraphQLID)),
                GraphQlRbac::addDeleteRoles
            )
        );
    }

    private boolean isAllowedAsInputType(Shape shape) {
        return !NONE_MUTATION_INPUTS.contains(shape.getId()) && !shape.isSynthetic();
    }

    /**
     * Builds a one-field input object named <id><suffix>. rolesAppender adds directives to both
     * the ID field and the type. The field builder has to receive its directives before build(),
     * because the built field is immutable.
     */
    private GraphQLInputObjectType generateMutationFilter(
        Shape shape, String suffix, GraphQLInputType fixedType,
        BiConsumer<Consumer<GraphQLDirective.Builder>, Shape> rolesAppender
    ) {
        String objName = replaceColonWithUnderscore(shape.getId());
        val inputObjectFieldBuilder = GraphQLInputObjectField.newInputObjectField().
            name(ID_NAME).
            type(fixedType);

        val mutationFilterBuilder = GraphQLInputObjectType.newInputObject().
            name(objName + suffix);
        rolesAppender.accept(inputObjectFieldBuilder::withDirective, shape);
        rolesAppender.accept(mutationFilterBuilder::withDirective, shape);
        mutationFilterBuilder
            .field(inputObjectFieldBuilder.build());
        return mutationFilterBuilder.build();
    }

    /*
        The response that's returned when performing mutation
    */
    private GraphQLType buildMutationResponseType(Shape singleShape) {
        String shapeId = replaceColonWithUnderscore(singleShape.getId());
        // Only guards against a null result from replaceColonWithUnderscore; an empty id would
        // still fail at charAt(0) below.
        Objects.requireNonNull(shapeId, "Cannot build mutation with null name.");
        String mutationName = shapeId + MUTATION_RESPONSE_SUFFIX;
        val classBuilder = newObject().name(mutationName);
        classBuilder.description("Mutation response for " + mutationName);

        GraphQLFieldDefinition affectedCount = newFieldDefinition()
            .name("affected_count".toLowerCase())
            .description("Count of objects affected by the mutation")
            .type(newNonNullListReferenceType("AffectedCount"))
            .build();

        // The field name lowercases only the first character, e.g. Person becomes person. It takes
        // the same lang, order, limit, offset and where arguments built by
        // GraphQlFieldArgumentBuilder, so affected objects can be queried like a regular list.
        GraphQLFieldDefinition affectedContents = newFieldDefinition()
            .name(Character.toLowerCase(shapeId.charAt(0)) + shapeId.substring(1))
            .description("Contains references to all affected " + shapeId + " objects")
            .type(newNonNullList(shapeId))
            .argument(GraphQlFieldArgumentBuilder.lang())
            .argument(GraphQlFieldArgumentBuilder.order(shapeId))
            .argument(GraphQlFieldArgumentBuilder.limit())
            .argument(GraphQlFieldArgumentBuilder.offset())
            .argument(GraphQlFieldArgumentBuilder.where(shapeId))
            .build();

        GraphQLFieldDefinition affectedIds = newFieldDefinition()
            .name("affected_objects")
            .description("List of IDs affected by the mutation")
            .type(newNonNullListReferenceType("AffectedObjects"))
            .build();

        classBuilder.field(affectedCount);
        classBuilder.field(affectedContents);
        classBuilder.field(affectedIds);

        return classBuilder.build();
    }

    /**
     * Builds one branch of a nested input, named after the uncapitalized child id, e.g. Employee
     * becomes employee. In create mode it is a non-null list of <child>_Create_Input references;
     * in update mode it is a single nullable <child>_Update_Input reference.
     */
    private GraphQLInputObjectField.Builder createTypeField(Shape childShape, boolean isCreate) {
        String inputType = isCreate ? CREATE_INPUT_SUFFIX : UPDATE_INPUT_SUFFIX;
        String normalizedChildId = replaceColonWithUnderscore(childShape.getId());
        String referenceName = normalizedChildId + inputType;
        GraphQLInputType type = isCreate ? newNonNullListReferenceType(referenceName) : new GraphQLTypeReference
            (referenceName);
        val newField = GraphQLInputObjectField.newInputObjectField().
            name(uncapitalize(normalizedChildId)).
            type(type);
        // Roles come from the child shape, not from the shape that owns the nested type.
        GraphQlRbac.addEditRoles(newField::withDirective, childShape);

        return newField;
    }

    /**
     * Creates the create and update root and nested mutation input types.
     *
     * @param singleShape - the shape for which the mutation input types are generated
     * @return Set<GraphQLType>
     */
    private Set<GraphQLType> buildMutationTypes(Shape singleShape, boolean enableGeneration) {
        // Produces four types for a shape with normalized id X: X_Create_Input, X_Update_Input,
        // X_Create_Input_Nested and X_Update_Input_Nested.
        Set<GraphQLType> types = new HashSet<>();

        types.add(createRootMutationType(singleShape, enableGeneration, true));
        types.add(createRootMutationType(singleShape, enableGeneration, false));
        types.add(createNestedMutationType(singleShape, true).build());
        types.add(createNestedMutationType(singleShape, false).build());
        return types;
    }

    private boolean isLiteral(Shape singleShape) {
        return "Literal".equals(singleShape.getId());
    }

    /**
     * Creates a mutation input type for a given shape.
     *
     * @param shape the shape for which to create the mutation input
     * @return GraphQLInputObjectType a create or update input for the given shape
     */
    private GraphQLInputObjectType createRootMutationType(Shape shape, boolean enableGeneration, boolean isCreate) {
        // Collects every non-read-only property declared anywhere in the shape's hierarchy into
        // one input object, so inherited properties are writable through the subtype's input. Each
        // property is routed to one of three generators: non-literal scalar, literal or object
        // reference.
        String normalizedId = replaceColonWithUnderscore(shape.getId());
        String type = isCreate ? CREATE_INPUT_SUFFIX : UPDATE_INPUT_SUFFIX;
        val builder = newInputObject().
            name(normalizedId + type);

        // The schema is reached through two containment hops, shape to its container to the
        // SomlSchema, so the shape must be attached to a schema.
        SomlSchema somlSchema = shape.getContainedIn().getContainedIn();
        // Copied into a new list before iterating, so the loop does not walk the collection
        // returned by getHierarchy.
        Collection<Shape> shapeHierarchy = new ArrayList<>(
            somlSchema.getObjects().getHierarchy(shape.getId())
        );
        // Go through the shape hierarchy of the main shape for which we generate mutations
        for (Shape parentShape : shapeHierarchy) {
            parentShape.getProps().values().stream()
                // Skip the read-only properties for updates and creates
                .filter(property -> !property.isReadOnly())
                .forEach(propertyShape -> {
                    // Write roles are looked up with the concrete shape id rather than
                    // parentShape, so inherited properties get the permissions configured for the
                    // shape being generated.
                    Map<String, Set<RoleAction>> writeRoles = GraphQlRbac.getPropertyWriteRoles(shape.getId(), propertyShape.getName(), somlSchema);

                    // The literal check is needed because literal properties may also report
                    // isScalarType, and they have to go to generateLiteralMutationField instead.
                    if (propertyShape.isScalarType() && !propertyShape.isLiteral()) {
                        GraphQLInputObjectField newField = generateScalarMutationField(
                                propertyShape, isCreate, writeRoles, enableGeneration, parentShape.getName());
                        builder.field(newField);
                    } else if (propertyShape.isLiteral()) {
                        builder.field(generateLiteralMutationField(propertyShape, writeRoles, isCreate, parentShape.getName()));
                    } else {
                        builder.field(generateObjectMutationField(propertyShape, writeRoles, isCreate));
                    }
                });
        }

        // Directives are added last, after all fields, and before build so they become part of the
        // immutable type.
        GraphQlRbac.addEditRoles(builder::withDirective, shape);
        return builder.build();
    }

    /*
        Related to objects. Nested create/update type handles any nested objects that are allowed by inner field and the constraints set up.
    */
    private Builder createNestedMutationType(Shape shape, boolean isCreate) {
        // Builds X_Create_Input_Nested or X_Update_Input_Nested, which object-valued properties
        // reference. It offers one branch per concrete subtype plus the shape itself, along with
        // id-based and filter-based linking.
        String normalizedId = replaceColonWithUnderscore(shape.getId());
        String type = isCreate ? CREATE_INPUT_SUFFIX : UPDATE_INPUT_SUFFIX;
        String nestedKey = normalizedId + type + NESTED_SUFFIX;
        val nestedBuilder = newInputObject()
            .name(nestedKey);

        // Abstract subtypes and base types are left out, because only concrete, non-base subtypes
        // can be created or updated through a nested branch.
        shape.getSubTypes().stream().
            filter(subType -> !subType.isAbstract() && !getBaseTypes().contains(subType.getId())).
            map(subType -> createTypeField(subType, isCreate)).
            forEach(nestedBuilder::field);

        // The shape's own branch is added after the subtypes and without the abstract check, so
        // abstract shapes still get one.
        nestedBuilder.field(createTypeField(shape, isCreate));

        addDefaultMutationInputs(normalizedId, nestedBuilder, isCreate);

        GraphQlRbac.addEditRoles(nestedBuilder::withDirective, shape);

        return nestedBuilder;
    }

    /**
     * Every nested type accepts ids for linking by identifier and where for linking by filter,
     * referencing X_Where_Multi. Update mode also gets patch and replace, which control how
     * existing values are changed.
     */
    private void addDefaultMutationInputs(String normalizedId, Builder nestedBuilder, boolean isCreate) {
        nestedBuilder.field(GraphQLInputObjectField.newInputObjectField()
            .name("ids")
            .description("Non-conditional ID insertions")
            .type(newNonNullListType(GraphQLID)));

        nestedBuilder.field(GraphQLInputObjectField.newInputObjectField()
            .name("where")
            .description("Conditional insertions")
            .type(new GraphQLTypeReference(normalizedId + FILTER_OBJECTS_SUFFIX + FILTER_MULTI_SUFFIX)));

        if (!isCreate) {
            nestedBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("patch")
                .description("Replace values matching this property. Cannot be combined with replace")
                .type(newNonNullListType(GraphQLID)));

            nestedBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("replace")
                .description("Overwrite all values for this property. Defaults to false.")
                .type(GraphQLBoolean)
                .defaultValue(false));
        }
    }

    /**
     * Example: if the scalar's GraphQL name is Literal, create mode references
     * Literal_Create_Input and update mode references Literal_Update_Input_Multi_Value_Input.
     * These are the two names that addMutationLiteralInputTypes registers.
     */
    private GraphQLInputObjectField generateLiteralMutationField(
        PropertyShape propertyShape, Map<String, Set<RoleAction>> roles, boolean isCreate, String nameAlias
    ) {
        String range = propertyShape.getScalarType().getGraphql();
        range += isCreate ? CREATE_INPUT_SUFFIX : UPDATE_INPUT_SUFFIX;
        if (!isCreate) {
            range += MULTIVALUE_INPUT;
        }
        GraphQLInputType inputType = createGraphQlMutationInput(
            propertyShape, isCreate, range
        );

        String fieldName = replaceColonWithUnderscore(propertyShape.getName());
        val inputObjectField = GraphQLInputObjectField
            .newInputObjectField()
            .name(fieldName)
            .type(inputType);
        if (!roles.isEmpty()) {
            inputObjectField.withDirective(GraphQlRbac.createHasRolesDirective(roles));
        }
        // A property whose name equals the name of the shape that declares it gets the name-alias
        // directive, with the value false passed to createNameAliasDirective.
        if (propertyShape.getName().equals(nameAlias)) {
            inputObjectField.withDirective(DirectivesBuilder.createNameAliasDirective(false));
        }
        return inputObjectField.build();
    }

    /**
     * Object-valued properties point to the range's nested input, e.g. a range of Address gives
     * Address_Create_Input_Nested in create mode. This lets a property create, link or filter
     * related objects.
     */
    private GraphQLInputObjectField generateObjectMutationField(
        PropertyShape propertyShape, Map<String, Set<RoleAction>> roles,
        boolean isCreate
    ) {
        String range = replaceColonWithUnderscore(propertyShape.getRange());
        String type = isCreate ? CREATE_INPUT_SUFFIX : UPDATE_INPUT_SUFFIX;
        GraphQLInputType inputType = createGraphQlMutationInput(
            propertyShape, isCreate, range + type + NESTED_SUFFIX
        );
        String fieldName = replaceColonWithUnderscore(propertyShape.getName());
        val inputObjectField = GraphQLInputObjectField
            .newInputObjectField()
            .name(fieldName)
            .type(inputType);
        if (!roles.isEmpty()) {
            inputObjectField.withDirective(GraphQlRbac.createHasRolesDirective(roles));
        }
        return inputObjectField.build();
    }

    /**
     * Applies list and non-null wrapping to a type reference. Create mode makes a list only for
     * multivalued properties and adds the non-null wrapper only for required ones. Update mode
     * always makes a list and never adds the outer non-null. Example: required, multivalued,
     * create gives NonNull(newNonNullListType(ref)); the same property in update mode gives
     * newNonNullListType(ref).
     */
    private GraphQLInputType createGraphQlMutationInput(
        PropertyShape propertyShape, boolean isCreate,
        String referencedType
    ) {
        GraphQLInputType inputType = new GraphQLTypeReference(referencedType);
        if (isCreate) {
            if (propertyShape.isMultivalued()) {
                inputType = newNonNullListType(inputType);
            }
        } else {
            // updates always take a list
            inputType = newNonNullListType(inputType);
        }
        // Runs after list wrapping, so the non-null wrapper ends up outermost.
        if (isCreate && propertyShape.isRequired()) {
            inputType = new GraphQLNonNull(inputType);
        }
        return inputType;
    }

    /**
     * Builds the input field for a non-literal scalar property. Requiredness is relaxed where the
     * server can supply the value, and multi-value update types are chosen for multivalued
     * properties in updates.
     */
    private GraphQLInputObjectField generateScalarMutationField(PropertyShape propertyShape,
                                                                boolean isCreate,
                                                                Map<String, Set<RoleAction>> roles,
                                                                boolean enableGeneration,
                                                                String nameAlias) {
        String propertyKey = propertyShape.getName();
        String typeRaw = propertyShape.getScalarType().getGraphql();
        boolean required = propertyShape.isRequired();
        if (isCreate) {
            // With generation enabled, id and any property with a gen value are optional on
            // create. Example: a required id becomes optional, while a required name stays
            // required.
            if (enableGeneration && ("id".equals(propertyKey) || isNotBlank(propertyShape.getGen()))) {
                required = false;
            }
        } else {
            // multi-valued properties use the multi-value input type
            if (propertyShape.isMultivalued()) {
                // For a scalar named String the update type becomes String_Multi_Value_Input, and
                // calculateType still wraps it in a list because the property is multivalued.
                typeRaw += MULTIVALUE_INPUT;
            }
            // All fields should be optional for update.
            required = false;
        }
        // calculateType resolves the name through computeInputGraphQlType, which adds list
        // wrapping for multivalued properties and non-null wrapping when required stays true.
        GraphQLType type = calculateType(typeRaw, propertyShape, required);

        val propertyBuilder = GraphQLInputObjectField.newInputObjectField()
            .name(replaceColonWithUnderscore(propertyKey))
            .type((GraphQLInputType) type);
        if (!roles.isEmpty()) {
            propertyBuilder.withDirective(GraphQlRbac.createHasRolesDirective(roles));
        }

        if (propertyShape.getName().equals(nameAlias)) {
            propertyBuilder.withDirective(DirectivesBuilder.createNameAliasDirective(false));
        }

        return propertyBuilder.build();
    }

    /**
     * Passing true for the last argument makes multivalued properties use newNonNullListType
     * instead of a plain GraphQLList.
     */
    private GraphQLType calculateType(String type, PropertyShape property, boolean required) {
        return computeInputGraphQlType(type, required, property.isMultivalued(), true);
    }
}
