/*
 * Reports misuse of literal-typed selections: asking for the type of a string or language-tagged
 * literal, and language filters that cannot be parsed for literal ordering. The query and mutation
 * visits run visit(Selection) on each top-level selection and merge the results. visit(Selection)
 * recurses through non-Literal selections until it reaches a Literal one, which it checks without
 * descending further. The language preference comes from the nearest selectable with a lang
 * argument, or else from the property's own language fetch config.
 */
package com.zenvatra.validator.query;

import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.LangConfig;
import com.zenvatra.models.OperationValidator;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.CreateMutation;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Query;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LiteralPropertiesValidator implements OperationValidator {

    @Override
    public OperationResponse visit(Query query, ValidationContext context) {
        OperationResponse response = new OperationResponse();
        for (Selection selection : query.getSelections()) {
            response.addAll(visit(selection, context));
        }
        return response;
    }

    @Override
    public OperationResponse visit(CreateMutation mutation, ValidationContext context) {
        OperationResponse response = new OperationResponse();
        for (Selection selection : mutation.getSelections()) {
            response.addAll(visit(selection, context));
        }
        return response;
    }

    @Override
    public OperationResponse visit(UpdateMutation mutation, ValidationContext context) {
        OperationResponse response = new OperationResponse();
        for (Selection selection : mutation.getSelections()) {
            response.addAll(visit(selection, context));
        }
        return response;
    }

    @Override
    public OperationResponse visit(Selection selection, ValidationContext context) {

        // A scalar property that is not a literal ends the walk with the shared EMPTY response, so
        // nothing beneath it is checked.
        Optional<PropertyShape> scalarProperty = selection.getProperty().filter(PropertyShape::isScalarType);

        if (scalarProperty.isPresent() && !scalarProperty.filter(PropertyShape::isLiteral).isPresent()) {
            return OperationResponse.EMPTY;
        }

        OperationResponse response = new OperationResponse();

        if ("Literal".equals(selection.getType())) {
            Shape shape = selection.getDefinedInType();
            // A Literal selection must be backed by a scalar property; otherwise an
            // IllegalArgumentException naming the selection and its defining shape is thrown
            // instead of a message being reported.
            PropertyShape property = scalarProperty.orElseThrow(unknownSelectionProperty(selection, shape));
            ScalarType scalarType = property.getScalarType();

            // Selecting type is reported only for string or language-string literals, and only
            // when the user asked for it.
            if (isStringOrLangStringType(scalarType) && isTypeSelected(selection)) {
                response.addErrorMessage((Serializable) SimpleGraphQlError.newValidationErrorMessage(selection.getLocation(),
                        "literal.not.allowed.use.of.type", selection.getName()).toSpecification());
            }

            Arguments arguments = selection.getArguments();

            // Because && binds tighter than ||, an order argument alone triggers the check, while
            // limit or offset trigger it only when the scalar type supports language strings;
            // either way the selection itself must have been requested by the user.
            if (selection.isRequestedByUser() && (scalarType.isLangStringSupported() &&
                    (arguments.getLimit().isPresent() || arguments.getOffset().isPresent()) || arguments.getOrder().isPresent())) {
                validateLangFilter(selection, response);
            }
        } else {
            for (Selection subSelection : selection.getSelections()) {
                response.addAll(visit(subSelection, context));
            }
        }

        return response;
    }

    private void validateLangFilter(Selection selection, OperationResponse response) {
        Optional<String> inheritedPreference = resolveLangPreferenceFilter(selection);
        if (inheritedPreference.isPresent()) {
            // captureValidationError returns null when parsing succeeds, which Optional.map turns
            // into empty, so only parse failures are added.
            inheritedPreference.map(captureValidationError(LangFilter::parseForLiteralOrder, selection))
                    .ifPresent(response::addErrorMessage);
        } else {
            selection.getProperty()
                    .map(PropertyShape::getLangConfig)
                    .map(LangConfig::getFetch)
                    .map(captureValidationError(LangFilter::parseForLiteralOrder, selection))
                    .ifPresent(response::addErrorMessage);
        }
    }

    private Optional<String> resolveLangPreferenceFilter(Selectable selectable) {
        Arguments arguments = selectable.getArguments();
        Object langPreference = arguments.get("lang");

        if (langPreference != null) {
            return Optional.of(langPreference.toString());
        }

        // Walks up the parent chain and stops at the first non-null lang argument, so a lang on
        // the selection overrides one on any ancestor.
        if (selectable.getParent() != null) {
            return resolveLangPreferenceFilter(selectable.getParent());
        }

        return Optional.empty();
    }

    /**
     * Turns an IllegalArgumentException from the validator into a validation error at the
     * selectable's location, using the exception message as text.
     */
    private static <M> Function<M, Serializable> captureValidationError(Consumer<M> validator, Selectable selectable) {
        return value -> {
            try {
                validator.accept(value);
                return null;
            } catch (IllegalArgumentException iae) {
                return (Serializable) SimpleGraphQlError.newValidationError(selectable.getLocation(), iae.getMessage()).toSpecification();
            }
        };
    }

    private static boolean isTypeSelected(Selection selection) {
        return selection.getSelections().stream().anyMatch(item -> item.isRequestedByUser() && "type".equals(item.getName()));
    }

    private static boolean isStringOrLangStringType(ScalarType scalarType) {
        boolean isStringOrLangStringType;
        // A union counts only if all of its members are xsd:string or rdf:langString; a union of
        // xsd:string and xsd:int gives false.
        if (scalarType.isUnionType()) {
            isStringOrLangStringType = scalarType.getUnionTypes().stream().allMatch(isStringOrLangString());
        } else {
            isStringOrLangStringType = isStringOrLangString().test(scalarType);
        }
        return isStringOrLangStringType;
    }

    private static Predicate<ScalarType> isStringOrLangString() {
        return scalarType -> "rdf:langString".equals(scalarType.getRdf()) || "xsd:string".equals(scalarType.getRdf());
    }

    private static Supplier<IllegalArgumentException> unknownSelectionProperty(Selection selection, Shape shape) {
        return () -> new IllegalArgumentException(
                String.format("Unknown property '%s' in '%s'", selection.getName(), shape.getId()));
    }
}
