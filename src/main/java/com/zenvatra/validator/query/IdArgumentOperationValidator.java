/*
 * Validates the ids that an operation names: id arguments, mutation entity ids, id-valued property
 * changes, and id values inside where and precondition filters. validate and the visit overloads
 * call validateInternal, which walks the selection tree. Filter expressions are walked by
 * FilterExpressionTraverser, which calls back into visit(Value) with a ValidationExpressionContext
 * that carries the same OperationResponse. Each id is first checked as an IRI. If its shape
 * qualifies, it is then checked against the prefix and regex that the schema declares for that
 * shape or for its concrete subtypes. Messages collect in one response per call instead of
 * stopping at the first error.
 */
package com.zenvatra.validator.query;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationValidator;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.AbstractExpressionVisitor;
import com.zenvatra.models.query.CaseInsensitiveRegex;
import com.zenvatra.models.query.CaseInsensitiveRegexMismatch;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.FilterExpressionTraverser;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.query.Regex;
import com.zenvatra.models.query.RegexMismatch;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;
import com.zenvatra.soaas.common.validation.ValidationPatterns;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class IdArgumentOperationValidator extends AbstractExpressionVisitor<TraversalControl, ValidationExpressionContext> implements OperationValidator {

    /**
     * Shapes with these ids are too general to constrain an id, so isTypeApplicableForValidation
     * skips type checks for them.
     */
    private static final Set<String> BASE_TYPES = new HashSet<>(Arrays.asList("Object", "Nameable", "Literal"));
    private static final String ARGUMENTS_ID_NOT_VALID_IRI = "arguments.id.notValidIRI";

    //Disable visit of the following "filters"
    @Override
    public TraversalControl visit(CaseInsensitiveRegex target, ValidationExpressionContext context) {
        // Regex and mismatch filters hold patterns, not ids; returning CANCEL stops traversal
        // there so those pattern strings are never checked as IRIs or by type.
        return TraversalControl.CANCEL;
    }

    @Override
    public TraversalControl visit(CaseInsensitiveRegexMismatch target, ValidationExpressionContext context) {
        return TraversalControl.CANCEL;
    }

    @Override
    public TraversalControl visit(Regex target, ValidationExpressionContext context) {
        return TraversalControl.CANCEL;
    }

    @Override
    public TraversalControl visit(RegexMismatch target, ValidationExpressionContext context) {
        return TraversalControl.CANCEL;
    }

    @Override
    public TraversalControl visit(Value target, ValidationExpressionContext context) {
        // findFirst takes the first Node named id in the order getPath yields it, and that node's
        // shape drives the type checks; values with no id node on their path are not checked at
        // all.
        Optional<Node> idNode = context.getPath()
                .filter(Node.class::isInstance)
                .map(Node.class::cast)
                .filter(node -> node.getName().equals("id"))
                .findFirst();

        // The IRI check runs for every id value; the type checks run only when the id shape
        // qualifies. Unlike validateIds, the type checks also run for values already reported as
        // invalid IRIs, so one value can yield several messages.
        if (idNode.isPresent()) {
            Selectable selectable = context.getSelectable();
            Shape shape = idNode.get().getShape();

            // A collection value is checked element by element via toString, and a null value
            // yields no ids.
            getExpressionValues(target.getValue())
                    .filter(IdArgumentOperationValidator::isNotValidIri)
                    .forEach(addValidationError(context));

            if (isTypeApplicableForValidation(shape)) {
                getExpressionValues(target.getValue())
                        .forEach(id -> validateByType(id,
                                selectable,
                                shape,
                                Collections.singleton(selectable.getLocation()),
                                context.getOperationResponse()));
            }

            return TraversalControl.CONTINUE;
        }

        return TraversalControl.CONTINUE;
    }

    @Override
    public OperationResponse visit(Query query, ValidationContext validationContext) {
        return validate(query, validationContext);
    }

    @Override
    public OperationResponse visit(Selection selection, ValidationContext validationContext) {
        // Calls validateInternal directly, so the validator options that validate consults are not
        // checked on this path.
        OperationResponse operationResponse = new OperationResponse();
        validateInternal(selection, validationContext.getSomlSchema(), operationResponse);
        return operationResponse;
    }

    @Override
    public OperationResponse visit(CreateMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    @Override
    public OperationResponse visit(UpdateMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    @Override
    public OperationResponse visit(DeleteMutation mutation, ValidationContext validationContext) {
        return validate(mutation, validationContext);
    }

    private Consumer<String> addValidationError(ValidationExpressionContext context) {
        Selectable selectable = context.getSelectable();
        Collection<SourceLocation> location = Collections.singleton(selectable.getLocation());
        return id -> addError(context::addMessage, location, selectable, ARGUMENTS_ID_NOT_VALID_IRI, id);
    }

    private static Stream<String> getExpressionValues(Object value) {
        if (value == null) {
            return Stream.empty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Object::toString);
        } else {
            return Stream.of(value.toString());
        }
    }

    @Override
    public OperationResponse validate(Operation operation, ValidationContext validationContext) {
        // The switch is keyed by the class's simple name, so disabling
        // IdArgumentOperationValidator returns the shared EMPTY response without walking the
        // operation.
        if (!validationContext.getValidatorOptions().isValidatorEnabled(getClass().getSimpleName())) {
            return OperationResponse.EMPTY;
        }
        OperationResponse operationResponse = new OperationResponse();
        validateInternal(operation, validationContext.getSomlSchema(), operationResponse);
        return operationResponse;
    }

    private void validateInternal(Selectable selectable, SomlSchema schema, OperationResponse response) {
        // Mutations carry their ids in changes rather than in an id argument; other selectables
        // map their declared type name to a short IRI to find the shape the id argument is checked
        // against.
        if (selectable instanceof Mutation) {
            validateMutationId((Mutation) selectable, response);
        } else {
            selectable.getArguments().getId()
                    .ifPresent(ids -> {
                        String shapeName = schema.getPrefixes().nameToShortIri(selectable.getType());
                        Shape shape = schema.getObjects().get(shapeName);
                        // If the type is not in the schema the shape is null, and validateIds then
                        // does only the IRI check, since isTypeApplicableForValidation returns
                        // false for null.
                        validateIds(ids, shape, Collections.singleton(selectable.getLocation()), selectable, response);
                    });
        }

        // Where filters are checked for every selectable, mutation or not, and the recursion that
        // follows gives each nested selection its own id and where checks.
        validateWhereExpressionIdValues(selectable, response);

        for (Selectable selection : selectable.getSelections()) {
            validateInternal(selection, schema, response);
        }
    }

    private void validateMutationId(Mutation mutation, OperationResponse response) {
        for (Change change : mutation.getChanges()) {
            Shape shape = change.getShape();
            Set<SourceLocation> changeLocation = Collections.singleton(change.getSourceLocation());
            // The entity id is checked against the change's own shape, and messages point at the
            // change's source location.
            change.getEntityId().ifPresent(id -> validateIds(Collections.singleton(id), shape, changeLocation, mutation, response));

            // hasPreconditions alone does not guarantee an expression to visit, so both conditions
            // are required. A top-level precondition is the mutation's where, checked below.
            if (change.hasPreconditions() && change.getPreconditions().getPrecondition() != null
                    && change.getPreconditions().getParentChange() != null) {
                ChangePreconditions preconditions = change.getPreconditions();
                ValidationExpressionContext context = new ValidationExpressionContext(response, mutation);
                FilterExpressionTraverser.traversePreOrder(preconditions.getPrecondition(), this, context);
            }

            // Only object-valued properties and scalar properties whose range is iri can carry
            // ids; other literal changes are skipped.
            change.getChanges().stream()
                    .filter(propChange -> isIriProperty(shape, propChange))
                    .forEach(propChange -> validateProperty(mutation, response, shape, propChange));
        }
    }

    /**
     * A property name missing from the shape gives an empty Optional and so false, so unknown
     * properties are never checked here.
     */
    private boolean isIriProperty(Shape shape, PropertyChange propChange) {
        return shape.getProperty(propChange.getName())
                .filter(propertyShape -> !propertyShape.isScalarType() || "iri".equals(propertyShape.getRange()))
                .isPresent();
    }

    private void validateProperty(Mutation mutation, OperationResponse response, Shape shape, PropertyChange propertyChange) {
        List<String> idsToCheck = Collections.emptyList();

        // A patch takes precedence over a value and is checked as a single id string; a value is
        // flattened to a collection with nulls dropped.
        if (propertyChange.hasPatch()) {
            idsToCheck = Collections.singletonList(propertyChange.getPatch().toString());
        } else if (propertyChange.hasValue()) {
            idsToCheck = propertyChange.getValueAsCollection().stream()
                    .filter(Objects::nonNull)
                    .map(Objects::toString)
                    .collect(Collectors.toList());
        }

        // The where of a property change is traversed even when there are no ids to check, which
        // is why it comes before the early return.
        if (propertyChange.hasWhere()) {
            FilterExpressionTraverser.traversePreOrder(propertyChange.getWhere(), this, new ValidationExpressionContext(response, mutation));
        }

        if (idsToCheck.isEmpty()) {
            return;
        }

        // A missing property falls back to a default PropertyShape; if the range names no shape in
        // the schema, rangeShape is null and only the IRI check applies.
        PropertyShape propertyShape = shape.getProperty(propertyChange.getName()).orElseGet(PropertyShape::new);
        // The schema is reached through the shape's two levels of containers rather than being
        // passed in.
        SomlSchema schema = shape.getContainedIn().getContainedIn();
        Shape rangeShape = schema.getObjects().get(propertyShape.getRange());

        List<SourceLocation> locations = propertyChange.getSourceLocations();

        validateIds(idsToCheck, rangeShape, locations, mutation, response);
    }

    private void validateIds(Collection<String> ids, Shape shape, Collection<SourceLocation> locations,
                             Selectable selectable, OperationResponse operationResponse) {
        // Computed once, since every id in the call shares the same shape.
        boolean isTypeApplicableForValidation = isTypeApplicableForValidation(shape);

        for (String id : ids) {
            // An id that fails the IRI check skips the type checks, so it gets either the IRI
            // message or type messages, never both.
            if (isNotValidIri(id)) {
                addError(operationResponse::add, locations, selectable, ARGUMENTS_ID_NOT_VALID_IRI, id);
            } else if (isTypeApplicableForValidation) {
                validateByType(id, selectable, shape, locations, operationResponse);
            }
        }
    }

    private void validateWhereExpressionIdValues(Selectable selectable, OperationResponse response) {
        Optional<ExpressionValue<Object>> expression = selectable.getArguments().getWhere();
        expression.ifPresent(value -> FilterExpressionTraverser.traversePreOrder(
                value, this, new ValidationExpressionContext(response, selectable)));
    }

    /**
     * An abstract shape qualifies only if every concrete subtype declares a regex or a prefix.
     * With no concrete subtypes, allMatch on the empty stream is true, so the shape qualifies.
     * validateByType's noneMatch is then also true, so every non-reference id gets
     * doesNotMatchAnySubType.
     */
    private static boolean isTypeApplicableForValidation(Shape definedInType) {
        if (definedInType == null) {
            return false;
        }
        String typeId = definedInType.getId();
        if (BASE_TYPES.contains(typeId)) {
            return false;
        }
        if (definedInType.isAbstract()) {
            Collection<Shape> subTypes = definedInType.getContainedIn().getContainedIn().getObjects().getSubTypes(typeId);
            return subTypes.stream()
                    .filter(object -> !object.isAbstract())
                    .allMatch(shape -> shape.getRegex() != null || shape.getPrefix() != null);
        }
        return true;
    }

    private void validateByType(String id, Selectable selectable, Shape type, Collection<SourceLocation> locations,
                                OperationResponse response) {

        // Reference ids are exempt here as in isNotValidIri, so they never produce type messages.
        if (ReferenceId.isReferenceId(id)) {
            return;
        }

        SomlSchema somlSchema = type.getContainedIn().getContainedIn();
        Prefixes prefixes = somlSchema.getPrefixes();

        // For an abstract type, at least one concrete subtype must accept the id under validateId.
        // A concrete type is checked against the first regex along its hierarchy and against its
        // own prefix, and can yield both messages for one id.
        if (type.isAbstract()) {
            Collection<Shape> subTypes = somlSchema.getObjects().getSubTypes(type.getId());
            boolean notValidId = subTypes.stream().filter(object -> !object.isAbstract()).noneMatch(validateId(somlSchema, id, prefixes));

            if (notValidId) {
                addError(response::add, locations, selectable, "arguments.id.doesNotMatchAnySubType", id);
            }
        } else {
            Collection<Shape> hierarchy = somlSchema.getObjects().getHierarchy(type.getId());
            // Only the first shape with a non-blank regex, in the order getHierarchy returns, is
            // used; regexes further along the hierarchy are ignored.
            Optional<Shape> regexShape = hierarchy.stream().filter(shape -> StringUtils.isNotBlank(shape.getRegex())).findFirst();

            if (regexShape.isPresent() && !matchRegex(regexShape.get(), id)) {
                addError(response::add, locations, selectable, "arguments.id.doesNotMatchRegex", id, regexShape.get().getRegex());
            }

            if (!matchPrefix(id, prefixes, type)) {
                addError(response::add, locations, selectable, "arguments.id.doesNotMatchPrefix", id, type.getPrefix());
            }
        }
    }

    private void addError(Consumer<OperationResponse.OperationMessage> messageConsumer,
                          Collection<SourceLocation> locations, Selectable selectable, String message, Object... args) {
        messageConsumer.accept(QueryValidationMessage.error(locations, message, resolveArgs(selectable, args)));
    }

    /**
     * The selectable's path is appended as the last message argument, so for doesNotMatchRegex the
     * arguments become id, regex, path.
     */
    private Object[] resolveArgs(Selectable selectable, Object... args) {
        Object[] newArgs = Arrays.copyOf(args, args.length + 1);
        newArgs[args.length] = selectable.getPath();
        return newArgs;
    }

    private static boolean isNotValidIri(String id) {
        // Reference ids pass without being matched against the IRI pattern.
        return ReferenceId.isNotReferenceId(id) && !ValidationPatterns.IRI_PATTERN.matcher(id).matches();
    }

    /**
     * A subtype accepts the id only if it declares at least one of a prefix or a regex (found
     * along its hierarchy) and every declared one matches. For example, a shape with a prefix and
     * no regex accepts any id that begins with the expanded prefix. A shape with neither rejects
     * every id.
     */
    private Predicate<Shape> validateId(SomlSchema schema, String id, Prefixes prefixes) {
        return object -> {
            boolean passAnyValidation = false;
            boolean valid = true;

            if (StringUtils.isNotBlank(object.getPrefix())) {
                passAnyValidation = true;
                valid = matchPrefix(id, prefixes, object);
            }

            Collection<Shape> hierarchy = schema.getObjects().getHierarchy(object.getId());
            Optional<Shape> regexShape = hierarchy.stream().filter(shape -> StringUtils.isNotBlank(shape.getRegex())).findFirst();

            if (regexShape.isPresent() && StringUtils.isNotBlank(regexShape.get().getRegex())) {
                passAnyValidation = true;
                valid &= matchRegex(regexShape.get(), id);
            }
            return passAnyValidation && valid;
        };
    }

    private static boolean matchRegex(Shape regexShape, String id) {
        // find() rather than matches(), so an unanchored regex need only match part of the id, for
        // example [0-9]+ accepts abc1; the pattern is compiled on each call.
        return Pattern.compile(regexShape.getRegex()).matcher(id).find();
    }

    private static boolean matchPrefix(String id, Prefixes prefixes, Shape object) {
        // A blank prefix accepts any id; otherwise the prefix is expanded with toIri and the id
        // must begin with the resulting string.
        return StringUtils.isBlank(object.getPrefix()) || id.startsWith(prefixes.toIri(object.getPrefix()));
    }
}
