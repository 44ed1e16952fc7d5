/*
 * Turns the object shapes of a SOML schema into graphql-java types and registers them on a schema
 * builder. Each shape that build keeps becomes an interface (abstract shapes) or an object type,
 * and most also get an ordering input and two filter inputs. Fields come from every shape in the
 * shape's hierarchy, with each property swapped for the same-named entry in the shape's full
 * property map. RBAC, description, alias and constraint directives are attached, and registered
 * callbacks run on each object type, interface and field. Types point at each other only through
 * GraphQLTypeReference names built from the escaped shape id plus "_Where", "_Where_Multi" or
 * "_OrderBy", so these names must match across methods.
 */
package com.zenvatra.platform;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.RoleAction;
import com.zenvatra.models.SchemaLangConfig;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;

import graphql.Scalars;
import graphql.introspection.Introspection;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLInputType;
import graphql.schema.GraphQLInterfaceType;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLModifiedType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeReference;
import graphql.schema.TypeResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.tuple.Pair;

import static com.zenvatra.soaas.common.StringManipulation.replaceColonWithUnderscore;

public class GraphQlTypeBuilder implements GraphQlSchemaBuilderExtension {

    /**
     * Serves two purposes: it is the suffix of every per-shape ordering input, and on its own it
     * is the name of the ASC/DESC enum.
     */
    private static final String ORDER_FIELDS_SUFFIX = "_OrderBy";
    /**
     * Resolves to the enum that createBasicEnums registers under the bare name "_OrderBy".
     */
    private static final GraphQLTypeReference SCALAR_ORDER_BY = new GraphQLTypeReference(ORDER_FIELDS_SUFFIX);
    private static final String FILTER_OBJECTS_SUFFIX = "_Where";
    private static final String FILTER_MULTI_SUFFIX = "_Multi";
    private static final String ID_NAME = "ID";
    private static final String LANG_STRING = "LangString";
    /**
     * Static, so ids added through ignoreShapeId apply to every instance and every later build
     * call. The HashSet behind it is unsynchronized.
     */
    private static Set<String> ignoreShapeIds;
    /**
     * Callbacks are held in HashSets, so their call order is undefined and adding the same
     * consumer instance twice has no effect.
     */
    private Set<BiConsumer<GraphQLObjectType.Builder, Shape>> onObjectTypeCreate;
    private Set<BiConsumer<GraphQLInterfaceType.Builder, Shape>> onInterfaceTypeCreate;
    /**
     * The Pair carries the property and the id of the shape that owns the field being built.
     */
    private Set<BiConsumer<GraphQLFieldDefinition.Builder, Pair<PropertyShape, String>>> onFieldCreate;

    static {
        ignoreShapeIds = new HashSet<>();
    }

    public GraphQlTypeBuilder() {
        this.onObjectTypeCreate = new HashSet<>();
        this.onInterfaceTypeCreate = new HashSet<>();
        this.onFieldCreate = new HashSet<>();
    }

    /**
     * A shape is skipped if it is ignored, synthetic, has the id MutationResponse, or is in
     * AFFECTED_TYPES while mutations are disabled. The shared enum, order inputs and directive
     * definitions are added once per call, after all shapes.
     */
    @Override
    public void build(SomlSchema somlSchema, GraphQLSchema.Builder schemaBuilder, Options options)
            throws SomlConversionException {
        for (Shape shape : somlSchema.getObjects().values()) {
            if (!ignoreShapeIds.contains(shape.getId())
                    && !shape.isSynthetic()
                    && !"MutationResponse".equals(shape.getId())
                    && (!Shapes.AFFECTED_TYPES.contains(shape.getId())
                    || options.areMutationsEnabled())) {
                populateGraphQlSchemaWithClassShape(shape, schemaBuilder);
            }
        }

        createBasicEnums(schemaBuilder);
        addDescriptionDirectiveToSchema(schemaBuilder);
        addNameAliasDirectiveToSchema(schemaBuilder);
        addConstraintDirectiveToSchema(schemaBuilder);
    }

    /**
     * Only affects build calls made after this call.
     */
    public static void ignoreShapeId(String id) {
        ignoreShapeIds.add(id);
    }

    public void onObjectTypeCreate(BiConsumer<GraphQLObjectType.Builder, Shape> consumer) {
        onObjectTypeCreate.add(consumer);
    }

    public void onInterfaceTypeCreate(BiConsumer<GraphQLInterfaceType.Builder, Shape> consumer) {
        onInterfaceTypeCreate.add(consumer);
    }

    public void onFieldCreate(BiConsumer<GraphQLFieldDefinition.Builder, Pair<PropertyShape, String>> consumer) {
        onFieldCreate.add(consumer);
    }

    /**
     * Registers the "_OrderBy" enum. It is the target of SCALAR_ORDER_BY and of any ordering
     * reference built with an empty prefix.
     */
    private void createBasicEnums(GraphQLSchema.Builder schemaBuilder) {
        final GraphQLEnumType.Builder enumBuilder = new GraphQLEnumType.Builder().name(ORDER_FIELDS_SUFFIX)
                .value("ASC").value("DESC").description("Order fields of scalar arrays.");
        schemaBuilder.additionalType(enumBuilder.build());
        schemaBuilder.additionalType(createLiteralOrderBy());
        schemaBuilder.additionalType(createLangStringOrderBy());
    }

    /**
     * Builds Literal_OrderBy, which orders literals by value, lang or type. Only value defaults to
     * ASC.
     */
    private GraphQLInputObjectType createLiteralOrderBy() {
        GraphQLInputObjectType.Builder literalInputBuilder = GraphQLInputObjectType.newInputObject()
                .name("Literal" + ORDER_FIELDS_SUFFIX);
        literalInputBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("value")
                .type(SCALAR_ORDER_BY)
                .defaultValue("ASC")
                .build());
        literalInputBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("lang")
                .type(SCALAR_ORDER_BY)
                .build());
        literalInputBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("type")
                .type(SCALAR_ORDER_BY)
                .build());
        return literalInputBuilder.build();
    }

    /**
     * Builds LangString_OrderBy, which buildOrderingIo uses for multivalued lang-string
     * properties. "lang" chooses the language whose value is sorted, and "dir" chooses the
     * direction.
     */
    private GraphQLInputObjectType createLangStringOrderBy() {
        GraphQLInputObjectType.Builder langStringOrderByBuilder = GraphQLInputObjectType.newInputObject()
                .name(LANG_STRING + ORDER_FIELDS_SUFFIX);
        langStringOrderByBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("lang")
                .type(Scalars.GraphQLString)
                .description("Lang spec that resolves to a single value")
                .build());
        langStringOrderByBuilder.field(GraphQLInputObjectField.newInputObjectField()
                .name("dir")
                .type(SCALAR_ORDER_BY)
                .defaultValue("ASC")
                .description("Order of literal values")
                .build());
        return langStringOrderByBuilder.build();
    }

    /**
     * Passes null content because this is only the schema-level directive definition. Per-type
     * instances carry the real text.
     */
    private static void addDescriptionDirectiveToSchema(GraphQLSchema.Builder schemaBuilder) {
        GraphQLDirective.Builder descriptionDirective = DirectivesBuilder
                .createDescriptionDirectiveBuilder(null);
        schemaBuilder.additionalDirective(descriptionDirective.validLocations(
                Introspection.DirectiveLocation.FIELD_DEFINITION,
                Introspection.DirectiveLocation.OBJECT,
                Introspection.DirectiveLocation.INTERFACE)
                .build());
    }

    private void addNameAliasDirectiveToSchema(GraphQLSchema.Builder schemaBuilder) {
        schemaBuilder.additionalDirective(DirectivesBuilder
                .createNameAliasDirective(true));
    }

    /**
     * Declares the constraints directive with no property, as a definition. generateShapeProperty
     * attaches filled-in instances to each field.
     */
    private void addConstraintDirectiveToSchema(GraphQLSchema.Builder schemaBuilder) {
        schemaBuilder.additionalDirective(DirectivesBuilder.createConstraintsDirective(null));
    }

    /**
     * The schema is reached through the shape's container's container. The output type is
     * registered before the inputs that refer to it.
     */
    private void populateGraphQlSchemaWithClassShape(Shape shape, GraphQLSchema.Builder schemaBuilder)
            throws SomlClassShapeInvalidReferenceException {
        SomlSchema somlSchema = shape.getContainedIn().getContainedIn();
        GraphQLType insertionType;
        if (shape.isAbstract()) {
            insertionType = buildInterfaceType(shape, somlSchema);
        } else {
            insertionType = buildObjectType(shape, somlSchema);
        }
        schemaBuilder.additionalType(insertionType);

        // Affected types get only their output type, with no ordering or filter inputs, so nothing
        // should reference their _Where or _OrderBy names.
        if (Shapes.AFFECTED_TYPES.contains(shape.getId())) {
            return;
        }
        // Literal and Nameable still get filter inputs but no ordering input.
        if (!shape.getId().equals("Literal") && !shape.getId().equals("Nameable")) {
            schemaBuilder.additionalType(createOrderByInput(shape).build());
        }
        schemaBuilder.additionalType(createSingleFilter(shape).build());
        schemaBuilder.additionalType(createMutliFilter(shape).build());
    }

    /**
     * With escaped id E, the result is named E_OrderBy. Its first field is _typename, followed by
     * one field per orderable property from buildOrderByInputs.
     */
    private GraphQLInputObjectType.Builder createOrderByInput(Shape shape) {
        String escapedObjectName = replaceColonWithUnderscore(shape.getId());
        String orderingName = escapedObjectName + ORDER_FIELDS_SUFFIX;
        GraphQLInputObjectType.Builder orderByInput = GraphQLInputObjectType.newInputObject()
                .name(orderingName)
                .description(escapedObjectName + " ordering fields")
                .field(GraphQLInputObjectField.newInputObjectField()
                        .name("_typename")
                        .type(SCALAR_ORDER_BY));
        buildOrderByInputs(shape, orderByInput);
        return orderByInput;
    }

    /**
     * Builds E_Where from the base filter and adds an "_if<Child>" field for each subtype that is
     * non-synthetic, concrete and not a base type. Each such field points at that subtype's
     * single-value filter.
     */
    private GraphQLInputObjectType.Builder createSingleFilter(Shape shape)
            throws SomlClassShapeInvalidReferenceException {
        GraphQLInputObjectType.Builder filterBuilder = createBaseFilterInput(shape);
        shape.getSubTypes().stream()
                .filter(subType -> !subType.isSynthetic())
                .filter(subType -> !subType.isAbstract() &&
                        !GraphQlTypeUtil.getBaseTypes().contains(subType.getId()))
                .map(subType -> createTypeField(subType, false))
                .forEach(filterBuilder::field);

        return filterBuilder;
    }

    /**
     * Starts from the base filter and renames it to E_Where_Multi. The base fields keep their
     * references to E_Where, while the all, not and common entries added here reference
     * E_Where_Multi.
     */
    private GraphQLInputObjectType.Builder createMutliFilter(Shape shape)
            throws SomlClassShapeInvalidReferenceException {
        GraphQLInputObjectType.Builder filterBuilder = createBaseFilterInput(shape);
        String objectName = replaceColonWithUnderscore(shape.getId());
        String description = objectName + " comparisons for multi-value fields";
        String filterName = objectName + FILTER_OBJECTS_SUFFIX + FILTER_MULTI_SUFFIX;
        // The rename must come after createBaseFilterInput, which builds the input under the
        // E_Where name.
        filterBuilder.name(filterName).description(description);
        for (Map.Entry<String, String> entry : FilterMap.getObjectAllFiltersMap().entrySet()) {
            generateTypeFilteringIoFieldBuilder(
                    objectName, filterName, filterBuilder, entry, Collections.emptyMap());
        }
        for (Map.Entry<String, String> entry : FilterMap.getObjectNotFilterMap().entrySet()) {
            generateTypeFilteringIoFieldBuilder(
                    objectName, filterName, filterBuilder, entry, Collections.emptyMap());
        }
        for (Map.Entry<String, String> entry : FilterMap.getCommonFiltersMap().entrySet()) {
            generateTypeFilteringIoFieldBuilder(
                    objectName, filterName, filterBuilder, entry, Collections.emptyMap());
        }

        // Same subtype selection as createSingleFilter, but each field references the child's
        // _Where_Multi input.
        shape.getSubTypes().stream()
                .filter(subType -> !subType.isSynthetic())
                .filter(subType -> !subType.isAbstract() &&
                        !GraphQlTypeUtil.getBaseTypes().contains(subType.getId()))
                .map(subType -> createTypeField(subType, true))
                .forEach(filterBuilder::field);

        return filterBuilder;
    }

    /**
     * Fields are added in this order: single-field entries that reference E_Where itself, then one
     * comparison per property, then the id entries. Only the id entries carry the shape's read
     * roles.
     */
    private GraphQLInputObjectType.Builder createBaseFilterInput(Shape shape)
            throws SomlClassShapeInvalidReferenceException {
        String escapedObjectName = replaceColonWithUnderscore(shape.getId());
        String filterName = escapedObjectName + FILTER_OBJECTS_SUFFIX;
        String description = escapedObjectName + " comparisons for single-value fields";
        GraphQLInputObjectType.Builder filteringBuilder = GraphQLInputObjectType.newInputObject()
                .name(filterName)
                .description(description);
        for (Map.Entry<String, String> entry : FilterMap.getObjectSingleFieldMap().entrySet()) {
            generateTypeFilteringIoFieldBuilder(
                    escapedObjectName, filterName, filteringBuilder, entry, Collections.emptyMap());
        }
        buildPropertyFilterInputs(shape, filteringBuilder);
        Map<String, Set<RoleAction>> readRoles = GraphQlRbac.
                getReadRoles(shape.getContainedIn().getContainedIn(), shape.getId());
        // ID_NAME is passed in the filterName slot, so these fields reference the ID type, wrapped
        // as a non-null list because their keys are in the id filter map.
        for (Map.Entry<String, String> entry : FilterMap.getIdFilterMap().entrySet()) {
            generateTypeFilteringIoFieldBuilder(
                    escapedObjectName, ID_NAME, filteringBuilder, entry, readRoles);
        }
        return filteringBuilder;
    }

    /**
     * For child id C, this yields field "_ifC" of type C_Where, or C_Where_Multi when isMulti is
     * true. The child's edit roles are added as directives on the field.
     */
    private GraphQLInputObjectField.Builder createTypeField(Shape childShape, boolean isMulti) {
        String filterSuffix = isMulti ? FILTER_MULTI_SUFFIX : "";
        String normalizedChildId = replaceColonWithUnderscore(childShape.getId());
        String referenceName = normalizedChildId + FILTER_OBJECTS_SUFFIX + filterSuffix;
        GraphQLInputObjectField.Builder newField = GraphQLInputObjectField.newInputObjectField()
                .name("_if" + normalizedChildId)
                .type(new GraphQLTypeReference(referenceName));
        GraphQlRbac.addEditRoles(newField::withDirective, childShape);

        return newField;
    }

    // add a filter field for a single filter map entry
    private void generateTypeFilteringIoFieldBuilder(
            String objectName,
            String filterName,
            GraphQLInputObjectType.Builder filteringIoBuilder,
            Map.Entry<String, String> entry,
            Map<String, Set<RoleAction>> roles) {
        // Keys found in the common or id filter maps get a non-null list of the reference, and all
        // other keys get a single reference. The entry value is a format pattern whose %s is
        // filled with objectName.
        GraphQLInputObjectField.Builder fieldBuilder = GraphQLInputObjectField.newInputObjectField();
        GraphQLInputType inputType;
        if (FilterMap.getCommonFiltersMap().containsKey(entry.getKey())
                || FilterMap.getIdFilterMap().containsKey(entry.getKey())) {
            inputType = GraphQlTypeUtil.newNonNullListReferenceType(filterName);
        } else {
            inputType = new GraphQLTypeReference(filterName);
        }
        fieldBuilder
                .name(entry.getKey())
                .description(String.format(entry.getValue(), objectName))
                .type(inputType);

        // Callers that pass an empty map add no hasRoles directive. Only the id entries pass real
        // roles.
        if (!roles.isEmpty()) {
            fieldBuilder.withDirective(GraphQlRbac.createHasRolesDirective(roles));
        }
        filteringIoBuilder.field(fieldBuilder);
    }

    // for abstract classes
    private GraphQLType buildInterfaceType(Shape singleShape, SomlSchema somlSchema)
            throws SomlClassShapeInvalidReferenceException {
        // Properties come from every shape in the hierarchy. Each is replaced by the same-named
        // entry of singleShape's full property map, so a redefinition there wins. Passing the
        // shape's name as nameAlias marks a property with that same name as the alias field.
        final String classKey = singleShape.getId();
        GraphQLInterfaceType.Builder classBuilder = GraphQLInterfaceType.newInterface()
                .name(replaceColonWithUnderscore(classKey))
                .description(singleShape.getLabel());

        if (null != singleShape.getDescr()) {
            GraphQLDirective.Builder descrDirectiveBuilder =
                    DirectivesBuilder.createDescriptionDirectiveBuilder(singleShape.getDescr());
            classBuilder.withDirective(descrDirectiveBuilder);
        }

        final Collection<Shape> shapeHierarchy =
                new ArrayList<>(somlSchema.getObjects().getHierarchy(classKey));

        for (Shape shape : shapeHierarchy) {
            for (PropertyShape propertyShape : shape.getProps().values()) {
                // This relies on every hierarchy property name being a key of getAllProperties,
                // because a missing key yields null.
                propertyShape = resolveUsingAll(singleShape, propertyShape);
                GraphQLFieldDefinition newField = generateShapeProperty(somlSchema, propertyShape,
                        classKey, singleShape.getName());
                classBuilder.field(newField);
            }
        }

        // Casts the runtime value to GraphQLObjectType and returns the schema's type of the same
        // name. Any other value type fails the cast.
        TypeResolver interfaceResolver = env -> {
            GraphQLObjectType object = (GraphQLObjectType) env.getObject();
            return (GraphQLObjectType) env.getSchema().getType(object.getName());
        };
        classBuilder.typeResolver(interfaceResolver);
        GraphQlRbac.addTypeLevelRoles(classBuilder::withDirective, singleShape);
        // Callbacks run after the RBAC directives and before build, so they see and can extend the
        // finished builder.
        onInterfaceTypeCreate.forEach(cons -> cons.accept(classBuilder, singleShape));
        return classBuilder.build();
    }

    /**
     * Map lookup by property name, which returns null when the name is absent.
     */
    private PropertyShape resolveUsingAll(Shape shape, PropertyShape property) {
        return shape.getAllProperties().get(property.getName());
    }

    /**
     * rootNameReference is the declaring shape's name, not singleShape's, and buildOrderingIo uses
     * it to skip a field named like its shape.
     */
    private void buildOrderByInputs(Shape singleShape, GraphQLInputObjectType.Builder orderTypeBuilder) {
        final String classKey = singleShape.getId();
        final SomlSchema somlSchema = singleShape.getContainedIn().getContainedIn();
        final Collection<Shape> shapeHierarchy =
                new ArrayList<>(somlSchema.getObjects().getHierarchy(classKey));

        for (Shape shape : shapeHierarchy) {
            for (PropertyShape propertyShape : shape.getProps().values()) {
                PropertyShape resolved = resolveUsingAll(singleShape, propertyShape);
                buildOrderingIo(orderTypeBuilder, resolved, shape.getName());
            }
        }
    }

    // add filter fields for each property of the object :
    private void buildPropertyFilterInputs(Shape singleShape,
                                           GraphQLInputObjectType.Builder filterBuilder)
            throws SomlClassShapeInvalidReferenceException {
        // Builds each field only to read its output type. This still runs checkReferenceValidity
        // and the onFieldCreate callbacks, so those also fire while filters are being built. A
        // null nameAlias adds no alias directive.
        final String classKey = singleShape.getId();
        final SomlSchema somlSchema = singleShape.getContainedIn().getContainedIn();
        final Collection<Shape> shapeHierarchy =
                new ArrayList<>(somlSchema.getObjects().getHierarchy(classKey));

        for (Shape shape : shapeHierarchy) {
            for (PropertyShape propertyShape : shape.getProps().values()) {
                PropertyShape resolved = resolveUsingAll(singleShape, propertyShape);
                Map<String, Set<RoleAction>> readRoles = GraphQlRbac.
                        getPropertyReadRoles(singleShape.getId(), resolved.getName(), somlSchema);
                GraphQLFieldDefinition newField = generateShapeProperty(somlSchema,
                        resolved, classKey, null);

                buildFilteringIo(filterBuilder, newField, readRoles, shape);
            }
        }
    }

    // for concrete classes
    private GraphQLType buildObjectType(Shape singleShape, SomlSchema somlSchema)
            throws SomlClassShapeInvalidReferenceException {
        // The object type implements, by reference, every other shape in its hierarchy. Fields are
        // gathered the same way as in buildInterfaceType.
        final String classKey = singleShape.getId();
        GraphQLObjectType.Builder classBuilder = GraphQLObjectType.newObject()
                .name(replaceColonWithUnderscore(classKey))
                .description(singleShape.getLabel());

        if (null != singleShape.getDescr()) {
            GraphQLDirective.Builder descrDirectiveBuilder =
                    DirectivesBuilder.createDescriptionDirectiveBuilder(singleShape.getDescr());
            classBuilder.withDirective(descrDirectiveBuilder);
        }

        final Collection<Shape> shapeHierarchy =
                new ArrayList<>(somlSchema.getObjects().getHierarchy(classKey));

        for (Shape shape : shapeHierarchy) {
            // The hierarchy contains the shape itself, and skipping its own id keeps it from
            // listing itself as an interface.
            if (!shape.getId().equals(classKey)) {
                classBuilder.withInterface(
                        new GraphQLTypeReference(replaceColonWithUnderscore(shape.getId())));
            }

            for (PropertyShape propertyShape : shape.getProps().values()) {
                propertyShape = resolveUsingAll(singleShape, propertyShape);
                GraphQLFieldDefinition newField = generateShapeProperty(somlSchema,
                        propertyShape, classKey, singleShape.getName());
                classBuilder.field(newField);
            }
        }

        GraphQlRbac.addTypeLevelRoles(classBuilder::withDirective, singleShape);
        onObjectTypeCreate.forEach(cons -> cons.accept(classBuilder, singleShape));
        return classBuilder.build();
    }

    /**
     * Unwraps NonNull and List layers to reach the named type and records whether a list was seen.
     * For example, [Person!]! becomes Person_Where_Multi and a plain String becomes String_Where.
     */
    private void buildFilteringIo(GraphQLInputObjectType.Builder filterBuilder,
                                  GraphQLFieldDefinition newField,
                                  Map<String, Set<RoleAction>> roles,
                                  Shape shape) {

        GraphQLType typeInstance = newField.getType();
        String typeName = typeInstance.getName();
        boolean hasList = false;
        // The loop relies on wrapper types having a null name. Each pass unwraps one layer.
        while (null == typeName) {
            if (typeInstance instanceof GraphQLList) {
                hasList = true;
            }
            typeInstance = ((GraphQLModifiedType) typeInstance).getWrappedType();
            typeName = typeInstance.getName();
        }

        // The one exception is the field "lang" on the shape Literal, which keeps its bare type
        // name with no suffix.
        if (!"Literal".equals(shape.getId())
                || !newField.getName().equals("lang")) {
            typeName = typeName + FILTER_OBJECTS_SUFFIX;

            if (hasList) {
                typeName += FILTER_MULTI_SUFFIX;
            }
        }

        final GraphQLInputObjectField.Builder inputBuilder = GraphQLInputObjectField.newInputObjectField()
                .name(newField.getName())
                .description(String.format("%s comparisons", newField.getName()))
                .type(new GraphQLTypeReference(typeName));

        if (!roles.isEmpty()) {
            inputBuilder.withDirective(GraphQlRbac.createHasRolesDirective(roles));
        }

        filterBuilder.field(inputBuilder.build());
    }

    /**
     * Trace of the cases: a single object property with range R gets R_OrderBy, and a single plain
     * scalar gets the "_OrderBy" enum. A multivalued lang-string scalar gets LangString_OrderBy,
     * while other multivalued properties are left out.
     */
    private void buildOrderingIo(GraphQLInputObjectType.Builder ioBuilder,
                                 PropertyShape propertyShape,
                                 String rootNameReference) {
        String fieldName = replaceColonWithUnderscore(propertyShape.getName());

        // Add constraint for single shape's properties:
        // type shouldn't be multivalued and name shouldn't be as its parent
        // OR
        // type is literal and definition support language - langStrings
        if ((!propertyShape.isMultivalued()
                && !fieldName.equals(replaceColonWithUnderscore(rootNameReference)))
                || (propertyShape.isScalarType() &&
                propertyShape.getScalarType().isLangStringSupported())) {

            // An empty prefix gives the bare "_OrderBy" enum. This happens for single-valued
            // scalars, including single lang-strings.
            String orderReference = "";
            if (!propertyShape.isScalarType()) {
                orderReference = replaceColonWithUnderscore(propertyShape.getRange());

            } else if (propertyShape.getScalarType().isLangStringSupported()
                    && propertyShape.isMultivalued()) {
                orderReference = LANG_STRING;
            }

            ioBuilder.field(GraphQLInputObjectField.newInputObjectField()
                    .name(fieldName)
                    .type(new GraphQLTypeReference(String.format("%s%s", orderReference, ORDER_FIELDS_SUFFIX)))
                    .build());
        }
    }

    /**
     * shapeName is the owning shape's id and is used for role lookup, the callback Pair and error
     * text. Validation runs before any building, so an undefined range throws before callbacks or
     * directives are touched.
     */
    private GraphQLFieldDefinition generateShapeProperty(SomlSchema somlSchema,
                                                         PropertyShape propertyShape,
                                                         String shapeName,
                                                         String nameAlias)
            throws SomlClassShapeInvalidReferenceException {
        String typeRaw;
        if (propertyShape.isScalarType()) {
            typeRaw = propertyShape.getScalarType().getGraphql();
        } else {
            typeRaw = replaceColonWithUnderscore(propertyShape.getRange());
        }
        // typeRaw is the scalar's GraphQL name or the escaped range. Only the second becomes a
        // type reference that can fail validation.
        GraphQLOutputType type = calculateType(typeRaw, propertyShape, shapeName);
        checkReferenceValidity(somlSchema, shapeName, type);
        String description = buildFieldDescription(propertyShape.isNonNullable(), propertyShape.isMultivalued(),
                propertyShape.getDescr());
        GraphQLFieldDefinition.Builder fieldDefinitionBuilder = createFieldDefinitionBuilder(propertyShape, description,
                type, typeRaw);

        final Map<String, Set<RoleAction>> allRoles = GraphQlRbac
                .getAllPropertyRoles(shapeName, propertyShape.getName(), somlSchema);
        // No hasRoles directive is added when the property has no roles.
        if (!allRoles.isEmpty()) {
            fieldDefinitionBuilder.withDirective(GraphQlRbac.createHasRolesDirective(allRoles));
        }
        // When the property's name equals nameAlias, the field is marked as the name alias.
        if (propertyShape.getName().equals(nameAlias)) {
            fieldDefinitionBuilder.withDirective(DirectivesBuilder.createNameAliasDirective(false));
        }
        // Every field gets a constraints directive, even with no constraints, and the callbacks
        // run last.
        fieldDefinitionBuilder.withDirective(DirectivesBuilder.createConstraintsDirective(propertyShape));
        onFieldCreate.forEach(consumer -> consumer.accept(fieldDefinitionBuilder, Pair.of(propertyShape, shapeName)));
        return fieldDefinitionBuilder.build();
    }

    /**
     * A field is non-null when the property says so or the owning shape is one of the affected
     * types.
     */
    private GraphQLOutputType calculateType(String type, PropertyShape property, String shapeName) {
        boolean isNonNullable = property.isNonNullable() || Shapes.AFFECTED_TYPES.contains(shapeName);
        return GraphQlPropertyTypeCalculator.computeOutputGraphQlType(
                type, isNonNullable, property.isMultivalued());
    }

    /**
     * For example, ("Age", single, required) gives "Age (single, mandatory)." and (null,
     * multivalued, optional) gives "(multivalue, optional)."
     */
    private String buildFieldDescription(boolean required, boolean multivalued, String description) {
        StringBuilder builder = new StringBuilder();

        if (null != description) {
            builder.append(description).append(" ");
        }

        if (multivalued) {
            builder.append("(multivalue, ");
        } else {
            builder.append("(single, ");
        }

        if (required) {
            builder.append("mandatory).");
        } else {
            builder.append("optional).");
        }

        return builder.toString();
    }

    /**
     * The label becomes the GraphQL description, and the computed text goes into the description
     * directive. rootObjName is the raw type name, used as the ordering reference for
     * reference-typed lists.
     */
    private GraphQLFieldDefinition.Builder createFieldDefinitionBuilder(
            PropertyShape propertyShape,
            String description, GraphQLOutputType fieldType, String rootObjName) {
        String fieldName = propertyShape.getName();
        String label = propertyShape.getLabel();
        fieldName = replaceColonWithUnderscore(fieldName);

        GraphQLFieldDefinition.Builder builder = GraphQLFieldDefinition.newFieldDefinition()
                .name(fieldName)
                .description(label)
                .type(fieldType)
                .withDirective(DirectivesBuilder.createDescriptionDirectiveBuilder(description)
                        .build());

        addLiteralFilters(propertyShape, builder);
        addNameableArguments(propertyShape, builder);
        // Removes one outer NonNull so that a required list still gets the list arguments.
        if (fieldType instanceof GraphQLNonNull) {
            fieldType = (GraphQLOutputType) ((GraphQLNonNull) fieldType).getWrappedType();
        }
        if (fieldType instanceof GraphQLList) {
            createMultiValuedFieldDefinitionBuilder(
                    propertyShape, fieldType, rootObjName, builder);
        }

        return builder;
    }

    /**
     * Only a property named "name" gets a lang argument here. Its default comes from the schema's
     * lang config, reached four containers up, when that config is present.
     */
    private void addNameableArguments(PropertyShape propertyShape, GraphQLFieldDefinition.Builder builder) {
        if ("name".equals(propertyShape.getName())) {
            final Optional<String> defaultNamePattern = propertyShape.getContainedIn()
                    .getContainedIn().getContainedIn().getContainedIn()
                    .getConfig().getLang().map(SchemaLangConfig::getDefaultNameFetch);

            final GraphQLArgument.Builder argument = GraphQlTypeUtil.newArgument("lang", Scalars.GraphQLString);
            defaultNamePattern.ifPresent(argument::defaultValue);
            builder.argument(argument);
        }
    }

    /**
     * For covariant non-scalar properties, the declaring shape's inherited parent replaces both
     * the ordering and filtering targets. Otherwise ordering uses rootObjName and filtering uses
     * the root type's name.
     */
    private void createMultiValuedFieldDefinitionBuilder(
            PropertyShape propertyShape, GraphQLOutputType fieldType,
            String rootObjName, GraphQLFieldDefinition.Builder builder) {

        String orderingReferenceName = "";
        Boolean useParent = propertyShape.hasCovariant();
        String parentName = propertyShape.getContainedIn().getContainedIn().getInherits();

        final GraphQLType rootType = GraphQlTypeUtil.extractRootType(fieldType);
        // For a scalar root, the ordering reference stays empty.
        if (rootType instanceof GraphQLTypeReference) {
            if (Boolean.TRUE.equals(useParent) && !propertyShape.isScalarType()) {
                orderingReferenceName = parentName;
            } else {
                orderingReferenceName = rootObjName;
            }
        }

        String filteringReferenceName;
        if (Boolean.TRUE.equals(useParent) && !propertyShape.isScalarType()) {
            filteringReferenceName = parentName;
        } else {
            filteringReferenceName = rootType.getName();
        }
        // An id argument is added for non-scalar roots and for ID scalars, except when the root is
        // Literal.
        if ((!(rootType instanceof GraphQLScalarType) ||
                rootType.getName().equals(Scalars.GraphQLID.getName())) && !rootType.getName().equals("Literal")) {
            builder.argument(GraphQlFieldArgumentBuilder.id());
        }
        // Every list field gets order, limit and offset arguments, and non-literals also get
        // where.
        builder.argument(getOrder(propertyShape, orderingReferenceName))
                .argument(GraphQlFieldArgumentBuilder.limit())
                .argument(GraphQlFieldArgumentBuilder.offset());

        if (!propertyShape.isLiteral()) {
            builder.argument(GraphQlFieldArgumentBuilder.where(filteringReferenceName));
        }
    }

    /**
     * Lang-string scalars are ordered with the ASC/DESC enum directly, whatever reference was
     * passed.
     */
    private GraphQLArgument.Builder getOrder(
            PropertyShape property, String orderingReference) {
        if (property.isScalarType()
                && property.getScalarType().isLangStringSupported()) {
            return GraphQlFieldArgumentBuilder.order(SCALAR_ORDER_BY);
        }

        return GraphQlFieldArgumentBuilder.order(orderingReference);
    }

    /**
     * Literal lang-string properties get a "value" argument of type String_Where and a "lang"
     * argument.
     */
    private static void addLiteralFilters(PropertyShape propertyShape, GraphQLFieldDefinition.Builder builder) {
        if (propertyShape.isLiteral() && propertyShape.getScalarType().isLangStringSupported()) {
            final GraphQLTypeReference stringWhere = new GraphQLTypeReference("String" + FILTER_OBJECTS_SUFFIX);
            builder.argument(GraphQlTypeUtil.newArgument("value", stringWhere))
                    .argument(GraphQlTypeUtil.newArgument("lang", Scalars.GraphQLString));
        }
        // non-scalar properties also get a lang argument
        if (!propertyShape.isScalarType()) {
            builder.argument(GraphQlTypeUtil.newArgument("lang", Scalars.GraphQLString));
        }
    }

    /**
     * Only type references are checked, so scalars pass without a lookup. The error names both the
     * referring shape and the missing class.
     */
    private void checkReferenceValidity(SomlSchema somlSchema, String refererName, GraphQLType type)
            throws SomlClassShapeInvalidReferenceException {
        if (type instanceof GraphQLTypeReference && isNotShape(somlSchema, type)) {
            throw new SomlClassShapeInvalidReferenceException(
                    String.format("The object %s refers to the class %s which is not defined within the schema.",
                            refererName, type.getName()),
                    refererName, type.getName());
        }
    }

    /**
     * Maps the GraphQL name back through the schema prefixes to a short IRI before looking it up
     * among the schema's objects.
     */
    private boolean isNotShape(SomlSchema somlSchema, GraphQLType type) {
        return !somlSchema.getObjects().containsKey(somlSchema.getPrefixes().nameToShortIri(type.getName()));
    }
}
