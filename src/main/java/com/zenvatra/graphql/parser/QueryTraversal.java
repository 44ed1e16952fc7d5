package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.Variables;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.GraphQLException;
import graphql.Scalars;
import graphql.language.AbstractNode;
import graphql.language.Argument;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.OperationDefinition;
import graphql.language.SelectionSet;
import graphql.language.SelectionSetContainer;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLModifiedType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Traverses through a GraphQL AST.
 */
class QueryTraversal {
    private static final String CREATE_PREFIX = "create";
    private static final String UPDATE_PREFIX = "update";
    private static final String DELETE_PREFIX = "delete";
    /**
     * Maps the verb before the first underscore of a mutation name (after any configured prefix is
     * removed) to a factory for that mutation kind. It is filled once in the static block and
     * never changed afterwards.
     */
    private static final Map<String, Supplier<Mutation>> MUTATION_FACTORY = new HashMap<>();

    private final QueryTraversalControl control;
    private final Map<String, FragmentDefinition> fragments;
    /**
     * Response names from the operation root down to the field being read. The argument reader
     * receives this path, so each field is pushed before its children and arguments are read and
     * popped afterwards.
     */
    private final Deque<String> path = new LinkedList<>();
    private final ArgumentReader argumentReader;
    /**
     * Argument errors are collected here for the whole operation, not thrown one by one. This list
     * and path hold per-call state, so concurrent traverse calls on one instance would share them.
     */
    private List<GraphQLError> graphQlErrors = new LinkedList<>();
    private final Variables variables;

    static {
        MUTATION_FACTORY.put(CREATE_PREFIX, CreateMutation::new);
        MUTATION_FACTORY.put(UPDATE_PREFIX, UpdateMutation::new);
        MUTATION_FACTORY.put(DELETE_PREFIX, DeleteMutation::new);
    }

    QueryTraversal(QueryTraversalControl control, Variables variables, Map<String, FragmentDefinition> fragments) {
        this.control = control;
        this.fragments = fragments;
        // A missing variables object is replaced by an empty one, so the argument reader and
        // operations never receive null.
        this.variables = variables == null ? new Variables() : variables;
        this.argumentReader = control.createArgumentReader(this.variables);
    }

    /**
     * Checks for operation type, creates it, reads the field and returns the result.
     *
     * @param operation       type of operation
     * @param queryDefinition field to traverse
     * @return The created Operation
     */
    Operation traverse(OperationDefinition.Operation operation, Field queryDefinition) {
        // Errors from an earlier call are dropped, so one instance can be reused for several
        // operations.
        graphQlErrors.clear();
        Operation result;
        switch (operation) {
            case QUERY:
                result = readAsQuery(queryDefinition);
                break;
            case MUTATION:
                result = readAsMutation(queryDefinition);
                break;
            default:
                // Only queries and mutations are handled; any other operation kind is rejected.
                throw new UnsupportedOperationException(operation.name());
        }
        // This check runs after readAs* has returned, so post processors have already run even
        // when argument errors were collected.
        if (!graphQlErrors.isEmpty()) {
            throw new InvalidOperationException("Failed operation parsing", graphQlErrors);
        }
        return result;
    }

    /**
     * Creates Mutation, reads all changes from it and returns it.
     *
     * @param mutationDefinition field to traverse
     * @return Read Mutation
     */
    private Operation readAsMutation(Field mutationDefinition) {
        // This must come first: the mutation type lookups below would dereference a null mutation
        // type.
        checkIfMutationsAreAllowed(mutationDefinition);

        Mutation mutation = createMutationInstance(mutationDefinition);
        mutation.setName(mutationDefinition.getName());
        mutation.setAlias(mutationDefinition.getAlias());
        mutation.setVariables(variables);

        // Two types are involved. The response type comes from the mutation field's declared type,
        // while the object type is named in the mutation name itself (see getMutationParentType).
        GraphQLType mutationResponseType = getMutationResponseType(mutationDefinition);
        mutation.setReturnType(getActualType(mutationResponseType).getName());
        mutation.setReturnTypeInstance(control.getObject(mutation.getReturnType()));
        mutation.setReturnTypeAsList(isMultiValue(control.getGraphQlSchema()
            .getMutationType()
            .getFieldDefinition(mutationDefinition.getName())));

        // The path root for a mutation is its name, not its alias.
        path.clear();
        path.add(mutation.getName());

        GraphQLType mutationObjectType = getMutationParentType(mutationDefinition);

        mutation.setResponseType(getActualType(mutationObjectType).getName());
        Shape responseTypeInstance = control.getObject(mutation.getResponseType());
        mutation.setResponseTypeInstance(responseTypeInstance);

        // Arguments are read against the object shape named in the mutation, while selections
        // below are read against the response type.
        Arguments arguments = getReadArguments(mutationDefinition, responseTypeInstance, mutation.getOperationType());
        mutation.setArguments(arguments);

        mutation.setSelections(readSelectionSet(mutationDefinition.getSelectionSet(), mutationResponseType));
        mutation.setLocation(copySourceLocation(mutationDefinition));
        // A delete needs a "where" argument. Each distinct id resolved from the arguments becomes
        // one DELETE change, located at that argument.
        if (mutation.getOperationType() == OperationType.DELETE) {
            Argument whereArg = mutationDefinition.getArguments()
                .stream()
                .filter(argument -> argument.getName().equals("where"))
                .findFirst()
                .orElseThrow(() -> new GraphQLException("Cannot find source where argument for deletion."));
            setDeleteChanges(arguments, responseTypeInstance, copySourceLocation(whereArg));
        }
        control.postProcess(mutation);
        return mutation;
    }

    private void checkIfMutationsAreAllowed(Field mutationDefinition) {
        GraphQLObjectType mutationType = control.getGraphQlSchema().getMutationType();
        if (mutationType == null) {
            throw new InvalidOperationException("Query parsing error", Collections.singletonList(new SimpleGraphQlError(
                String.format("Mutations are not allowed @ '%s'",mutationDefinition.getName()),
                Collections.singletonList(mutationDefinition.getSourceLocation()), ErrorType.OperationNotSupported)));
        }
    }

    private void setDeleteChanges(Arguments arguments, Shape shape, SourceLocation location) {
        InputValueConverter valueConverter = control.getInputValueConverter();
        // Duplicate ids are removed here, so each entity gets exactly one delete change.
        List<Change> entitiesToDelete = arguments.resolveId()
            .stream()
            .distinct()
            .map(id -> new Change(id, OperationType.DELETE, shape, location, valueConverter))
            .collect(Collectors.toList());
        arguments.setChanges(entitiesToDelete);
    }

    /**
     * Creates new mutation.
     *
     * @param mutationDefinition field to traverse
     * @return new Mutation instance
     */
    private Mutation createMutationInstance(Field mutationDefinition) {
        String mutationName = mutationDefinition.getName();
        String strippedFromPfx = getMutationNameStrippedOfPfx(mutationName);
        // The limit of 2 splits only at the first underscore. For example, "update_My_Type"
        // becomes ["update", "My_Type"]. A name without an underscore yields one element and is
        // rejected below.
        String[] split = strippedFromPfx.split("_", 2);
        if (split.length != 2) {
            // Sanity check
            throw new IllegalArgumentException("Invalid mutation name: " + mutationDefinition.getName());
        }
        // Only the create, update and delete verbs are accepted.
        Supplier<Mutation> mutationSupplier = MUTATION_FACTORY.get(split[0]);
        if (mutationSupplier == null) {
            // Sanity check
            throw new IllegalArgumentException("Invalid mutation name: " + mutationDefinition.getName());
        }
        return mutationSupplier.get();
    }

    /**
     * Reads query and its fields (selections)
     *
     * @param queryDefinition field to traverse
     * @return read Query
     */
    private Operation readAsQuery(Field queryDefinition) {
        Query query = new Query();
        // The query type is already unwrapped to the named type. For this reason, the list check
        // below reads the field definition instead.
        GraphQLType queryReturnType = getQueryActualType(queryDefinition);
        query.setName(queryDefinition.getName());
        query.setAlias(queryDefinition.getAlias());
        query.setReturnType(getActualType(queryReturnType).getName());
        query.setReturnTypeInstance(control.getObject(query.getReturnType()));
        query.setSchema(control.getSomlSchema());
        query.setVariables(variables);
        query.setReturnTypeAsList(isMultiValue(control.getGraphQlSchema().getQueryType().
                getFieldDefinition(queryDefinition.getName())));

        // The path root for a query is its response name, which is the alias when one is given.
        path.clear();
        path.add(query.getResponseName());

        query.setArguments(getReadArguments(queryDefinition, query.getReturnTypeInstance(), query.getOperationType()));
        query.setSelections(readSelectionSet(queryDefinition.getSelectionSet(), queryReturnType));
        query.setLocation(copySourceLocation(queryDefinition));

        // This runs after the selections are read and before post processing, so post processors
        // see defined-in types looked up through control.getObject.
        setSelectionTypeInstances(query.getSelections());

        control.postProcess(query);
        return query;
    }

    /**
     * Replaces the definedInType of each selection (recursively) with the shape instance looked up by its id.
     *
     * @param selections - selections to be set to definedInTypes
     */
    private void setSelectionTypeInstances(List<Selection> selections) {
        for (Selection selection : selections) {
            // A selection without a defined-in type is skipped together with its nested
            // selections.
            if (selection.getDefinedInType() == null) {
                continue;
            }

            selection.setDefinedInType(control.getObject(selection.getDefinedInType()
                    .getId()));

            if (selection.getSelections() != null) {
                setSelectionTypeInstances(selection.getSelections());
            }
        }
    }

    /**
     * Iterates through a collection of {@link Selection} in order to read other nested fields.
     *
     * @param selectionSet selection set of a {@link Field}.
     * @param gqlType      Type of the current field
     * @return List of the above fields that has to be fetched.
     */
    private List<Selection> readSelectionSet(SelectionSet selectionSet, GraphQLType gqlType) {
        // Leaf fields have no selection set and yield no nested selections.
        if (selectionSet == null) {
            return Collections.emptyList();
        }
        Function<String, GraphQLType> typeResolver = resolveType(gqlType);
        String typeName = getTypeName(gqlType);
        // Fragment contents are flattened into this list, so the same field may arrive twice.
        // Nulls are filtered out, and distinct drops duplicates by Selection equality.
        return selectionSet.getSelections()
            .stream()
            .flatMap(sel -> handleSelection(sel, typeResolver, typeName))
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
    }

    /**
     * Checks if the argument of {@link SelectionSet#getSelections()} is a {@link Field} or a {@link InlineFragment} and
     * invokes the correct logic
     *
     * @param selection selection of {@link SelectionSet}
     * @param typeResolver type resolver from the parent type of the selection
     * @param parentType the type name of the parent type
     * @return the selections
     */
    private Stream<Selection> handleSelection(graphql.language.Selection<?> selection, Function<String, GraphQLType> typeResolver, String parentType) {
        if (selection instanceof Field) {
            return Stream.of(readField((Field)selection, typeResolver, parentType));
        } else if (selection instanceof InlineFragment || selection instanceof FragmentSpread) {
            // Fragments add no Selection node of their own; their fields join the parent's list.
            return readFragment(selection, parentType);
        }

        return Stream.empty();
    }

    /**
     * Reads the selections of an inline fragment or a fragment spread, resolving them against the more specific of
     * the fragment's type condition and the parent type.
     *
     * @param selection - inline fragment or fragment spread selection
     * @param parentTypeName - the type name of the parent type
     * @return a stream of all the selections that is found from the fragment selection set
     */
    private Stream<Selection> readFragment(graphql.language.Selection<?> selection, String parentTypeName) {
        final String referencedType;
        SelectionSetContainer<?> container;
        if (selection instanceof InlineFragment) {
            InlineFragment inlineFragment = (InlineFragment) selection;
            referencedType = inlineFragment.getTypeCondition() == null
                ? parentTypeName : inlineFragment.getTypeCondition().getName();
            container = inlineFragment;
        } else if (selection instanceof FragmentSpread) {
            FragmentDefinition fragmentDefinition = fragments.get(((FragmentSpread) selection).getName());
            referencedType = fragmentDefinition.getTypeCondition().getName();
            container = fragmentDefinition;
        } else {
            return Stream.empty();
        }
        // The argument order is deliberate. The parent type is kept when it is a subclass of the
        // fragment's type condition; otherwise the type condition is used. For example, a fragment
        // on Agent inside a Person field resolves against Person when Person is a subclass of
        // Agent.
        String actualType = getMostRestrictiveType(referencedType, parentTypeName);
        GraphQLType graphQlType = control.getGraphQlSchema().getType(actualType);
        Function<String, GraphQLType> referencedTypeResolver = resolveType(graphQlType);
        return container.getSelectionSet()
            .getSelections()
            .stream()
            .flatMap(fragmentSelection -> handleSelection(fragmentSelection, referencedTypeResolver, actualType));
    }

    /**
     * This returns child only when child is a known shape and a subclass of parent. In every other
     * case, including unrelated types, it returns parent.
     */
    private String getMostRestrictiveType(String parent, String child) {
        if (control.getSomlSchema().getObjects().get(child) != null) {
            if (control.getSomlSchema().getObjects().get(child).isSubClassOf(parent)) {
                return child;
            }
        }
        return parent;
    }

    /**
     * Goes deeper, delegates the existing selection set to a selection to be processed further. Process the field so it
     * can be considered in the fetching.
     *
     * @param field           the {@link Selection} that needs to be processed and has a definedInType selectionSet with fields.
     * @param gqlTypeResolver The type resolver for the selection
     * @param parentType the name of the parent type of the selection
     * @return a selection instance
     */
    private Selection readField(Field field, Function<String, GraphQLType> gqlTypeResolver, String parentType) {
        Selection selection = new Selection();

        String name = field.getName();
        selection.setName(name);
        selection.setAlias(field.getAlias());

        // Throws for "__" fields other than __typename.
        GraphQLType gqlType = gqlTypeResolver.apply(name);
        selection.setType(getTypeName(gqlType));
        // __typename is always treated as mandatory and non-null.
        selection.setMandatory(isNonNull(gqlType) || isTypename(name));
        selection.setNonNullable(isNonNullable(gqlType) || isTypename(name));
        selection.setCollection(isMultiValue(gqlType));

        String parentTypeIri = control.getSomlSchema().getPrefixes().nameToShortIri(parentType);

        selection.setDefinedIn(parentType);
        selection.setDefinedInType(control.getObject(parentTypeIri));

        // Children and this field's arguments are read with the field on the path. If an exception
        // escapes before the pop, the stale entries are cleared by path.clear on the next read.
        path.add(selection.getResponseName());
        selection.setSelections(readSelectionSet(field.getSelectionSet(), gqlType));

        String type = control.getSomlSchema().getPrefixes().nameToShortIri(selection.getType());
        Shape shape = control.getObject(type);
        // Arguments are read against the shape of the field's own type, not the parent's.
        selection.setArguments(getReadArguments(field, shape, OperationType.QUERY));
        selection.setLocation(copySourceLocation(field));

        // The range check is looked up on the parent type, because the field is a property of the
        // parent.
        selection.setRangeCheck(isRangeCheck(parentTypeIri, name));

        path.removeLast();
        return selection;
    }

    /**
     * For lists this reports whether the items are non-null, not the list itself. For example,
     * [String!] gives true and [String]! gives false. A non-list type gives the same result as
     * isNonNull.
     */
    private boolean isNonNullable(GraphQLType gqlType) {
        GraphQLType type = gqlType;
        while (isMultiValue(type)) {
            if (type instanceof GraphQLFieldDefinition) {
                type = ((GraphQLFieldDefinition) type).getType();
            }
            type = GraphQLTypeUtil.unwrapOne(type);
        }
        return isNonNull(type);
    }

    /**
     * On failure, the errors are kept for traverse to report, and an empty Arguments lets the
     * traversal continue.
     */
    private Arguments getReadArguments(Field field, Shape shape, OperationType operationType) {
        try {
            return argumentReader.read(control.getGraphQlSchema(), operationType, field, shape, path);
        } catch (InvalidOperationException ioe) {
            graphQlErrors.addAll(ioe.getErrors());
        }
        return new Arguments();
    }

    private static boolean isTypename(String name) {
        return "__typename".equals(name);
    }

    private boolean isRangeCheck(String type, String field) {
        // The same "__" rule as in resolveType: only __typename is allowed.
        if (field.startsWith("__")) {
            if (isTypename(field)) {
                return false;
            }

            throw new IllegalArgumentException("The following field is not supported: " + field);
        }

        Shape shape = control.getObject(type);
        // Sometime we deal with scalars
        if (shape == null) {
            return false;
        }

        PropertyShape property = shape.getProperty(getActualProperty(type, field)).orElse(null);
        if (property != null && null != property.getRangeCheck()) {
            return property.getRangeCheck();
        }

        return false;
    }

    private String getActualProperty(String type, String field) {
       if ("name".equals(field)) {
           return control.getObject(type).getName();
       }
       return field;
    }

    /**
     * Copy the source location from the graphql node into the supported location type, if the node has one.
     *
     * @param node node to be checked for source location
     * @return not null {@link SourceLocation} or null if the node has no source location
     */
    private SourceLocation copySourceLocation(AbstractNode<?> node) {
        graphql.language.SourceLocation sourceLocation = node.getSourceLocation();
        if (sourceLocation != null) {
            return new SourceLocation(sourceLocation.getLine(), sourceLocation.getColumn());
        }
        return null;
    }

    private static boolean isNonNull(GraphQLType graphQlType) {
        GraphQLType type = graphQlType;
        if (type instanceof GraphQLFieldDefinition) {
            type = ((GraphQLFieldDefinition) type).getType();
        }
        return type instanceof  GraphQLNonNull;
    }

    /**
     * True when any list wrapper appears before the named type. For example, both [X] and [X!]!
     * give true.
     */
    private static boolean isMultiValue(GraphQLType graphQlType) {
        GraphQLType type = graphQlType;
        if (type instanceof GraphQLFieldDefinition) {
            type = ((GraphQLFieldDefinition) type).getType();
        }
        while (type instanceof GraphQLModifiedType) {
            if (type instanceof GraphQLList) {
                return true;
            }
            type = ((GraphQLModifiedType) type).getWrappedType();
        }
        return false;
    }

    /**
     * Gets the {@link GraphQLType} from the parent type of the field.
     *
     * @param parentType the parent type of the field
     * @return function that resolves a field name to a field type
     */
    private static Function<String, GraphQLType> resolveType(GraphQLType parentType) {
        // The parent type is unwrapped once, and the returned function reuses it for every field
        // name.
        GraphQLType actualParentType = getActualType(parentType);
        return name -> {
            if (name.startsWith("__")) {
                if (isTypename(name)) {
                    return Scalars.GraphQLString;
                }
                throw new IllegalArgumentException("The following field is not supported: " + name);
            }
            // Object types resolve through their field definitions. Other types search their
            // children by unwrapped name and throw when nothing matches.
            if (actualParentType instanceof GraphQLObjectType) {
                return ((GraphQLObjectType) actualParentType).getFieldDefinition(name);
            }
            return actualParentType.getChildren()
                .stream()
                .filter(t -> getFieldName(t).equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such type '" + name + "' is defined"));
        };
    }

    private static String getFieldName(GraphQLType type) {
        while (type instanceof GraphQLModifiedType) {
            type = ((GraphQLModifiedType) type).getWrappedType();
        }
        return type.getName();
    }

    private GraphQLType getQueryActualType(Field field) {
        GraphQLObjectType queryType = control.getGraphQlSchema().getQueryType();
        GraphQLFieldDefinition fieldDefinition = queryType.getFieldDefinition(field.getName());
        return getActualType(fieldDefinition);
    }

    private static String getTypeName(GraphQLType type) {
        return getActualType(type).getName();
    }

    /**
     * Gets the actual type of the field.
     *
     * @param graphQlType graphql type
     * @return the actual type of the field
     */
    private static GraphQLType getActualType(GraphQLType graphQlType) {
        GraphQLType type = graphQlType;
        if (type instanceof GraphQLFieldDefinition) {
            type = ((GraphQLFieldDefinition) type).getType();
        }
        while (type instanceof GraphQLModifiedType) {
            type = ((GraphQLModifiedType) type).getWrappedType();
        }
        return type;
    }

    /**
     * Gets the parent type of the mutation.
     *
     * @param field mutation field for which the parent is needed
     * @return the parent type of the mutation
     */
    private GraphQLType getMutationParentType(Field field) {
        String fieldName = getMutationNameStrippedOfPfx(field.getName());
        // After the prefix is removed, the text after the first underscore names the object type;
        // for example, "create_Person" gives "Person". createMutationInstance runs earlier and
        // rejects names without an underscore, which would otherwise fail here on index 1.
        GraphQLType objectType = control.getGraphQlSchema().getType(fieldName.split("_", 2)[1]);
        return getActualType(objectType);
    }

    /**
     * Gets the response type of the mutation
     *
     * @param field field for which the response type is needed
     * @return response type of the mutation
     */
    private GraphQLType getMutationResponseType(Field field) {
        GraphQLType responseType = control.getGraphQlSchema()
            .getMutationType()
            .getFieldDefinition(field.getName())
            .getType();
        return getActualType(responseType);
    }

    // Get rid of any possible prefix of the mutation name
    private String getMutationNameStrippedOfPfx(String mutationName) {
        Optional<String> pfx = control.getSomlSchema().getConfig().getMutationPfx();
        // replaceFirst treats the configured prefix as a regular expression and removes its first
        // match. For example, prefix "my" turns "mycreate_Person" into "create_Person".
        return pfx.isPresent() ? mutationName.replaceFirst(pfx.get(), "") : mutationName;
    }
}
