/*
 * Validates the regex pattern and prefix settings of properties. They are allowed only on scalar
 * types or the "iri" range, with a warning for non-string scalars. The pattern value must be a
 * string or a list of strings, the regex must compile, and flags must come from a fixed set. For
 * object properties, prefix and pattern must also match those of the same-named property elsewhere
 * in the object's hierarchy. Because validateRegex and validateFlags cast the pattern values to
 * String, the datatype check always runs before them and stops them on failure. Schema-level
 * properties get every check except inheritance, and the allowed-use check runs there even when
 * the datatype is wrong.
 */
package com.zenvatra.validator;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.Properties;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the following validations:
 * - for `SchemaPropertyShape`:
 * - - `pattern` and `prefix` may only be applied to scalar types or to the "iri" range;
 * a warning is given if they are applied to scalar types which are not "string-like"
 * - - `pattern` and its flags are of string datatype.
 * - - Applied regular expressions (`pattern`) are valid and the flags are among the supported ones.
 * - - A `prefix` cannot be overriden, if specified, it should be the same as the one of the
 * property with the same name in the object hierarchy.
 * - - regex `patterns` cannot be overridden.
 */
public class PropertyRegexValidator implements SchemaValidator {

    /**
     * Flags are lowercased before comparison, so "I" and "i" are both accepted.
     */
    static final List<String> VALID_FLAGS = Stream.of("s", "m", "i", "x", "q").collect(Collectors.toList());

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {
        OperationResponse operationResponse = new OperationResponse();
        Properties properties = somlSchema.getProperties();

        for (PropertyShape property : properties.values()) {
            validateSchemaProps(operationResponse, property);
        }

        for (Shape object : somlSchema.getObjects().values()) {
            // Objects with an invalid hierarchy and synthetic objects are skipped; their
            // properties get no object-level checks.
            if (object.isHierarchyInvalid() || object.isSynthetic()) {
                continue;
            }

            validateShapeProps(somlSchema, operationResponse, object);
        }

        return operationResponse;
    }

    private void validateShapeProps(
            SomlSchema schema,
            OperationResponse response,
            Shape shape) {
        Properties props = shape.getProps();
        for (PropertyShape property : props.values()) {
            if (!props.isTracked(property.getName())) {
                continue;
            }

            String path = " of " + shape.getId();

            // A bad pattern datatype skips every remaining check for this property, including the
            // allowed-use and inheritance checks.
            if (arePatternOrFlagsInvalid(path, property, response)) {
                continue;
            }

            checkIfRegexAndPrefixAreAllowed(path, property, response);

            // The hierarchy stays null when it cannot be built, and checkInheritance then returns
            // at once.
            Collection<Shape> hierarchy = null;

            try {
                hierarchy = schema.getObjects().getHierarchy(shape.getId());
            } catch (InvalidSchemaException e) {
                // hierarchy stays null and the inheritance check is skipped.
            }

            checkInheritance(property, hierarchy, response);
            validateRegex(path, property, response);
            validateFlags(path, property, response);
        }
    }

    private void validateSchemaProps(
            OperationResponse operationResponse,
            PropertyShape property) {
        // The allowed-use check runs before the datatype check here, so a misplaced pattern is
        // reported even if its value has the wrong type.
        checkIfRegexAndPrefixAreAllowed("", property, operationResponse);

        if (arePatternOrFlagsInvalid("", property, operationResponse)) {
            return;
        }

        validateRegex("", property, operationResponse);
        validateFlags("", property, operationResponse);
    }

    private void checkInheritance(
            PropertyShape property,
            Collection<Shape> hierarchy,
            OperationResponse response
    ) {
        String propName = property.getName();

        if (null == hierarchy) {
            return;
        }

        // The prefix comparison needs a tracked, non-null prefix; the pattern comparison below
        // runs either way, so both errors can be reported.
        if (!property.isTracked("prefix") || null == property.getPrefix()) {
            // skip prefix validation when no prefix is defined.
        } else {
            String prefix = property.getPrefix();
            // A shape lacking the property falls back to the property itself and so always
            // compares equal. A shape whose property sets no prefix has none to redefine. Only the
            // first shape with a different prefix is reported.
            Optional<Shape> parentWithPrefix = hierarchy
                    .stream()
                    .filter(shape -> null != shape.getProperty(propName).orElse(property).getPrefix())
                    .filter(shape ->
                            !shape
                                    .getProperty(propName)
                                    .orElse(property)
                                    .getPrefix()
                                    .equals(prefix))
                    .findFirst();

            if (parentWithPrefix.isPresent()) {
                Shape parent = parentWithPrefix.get();
                // The filters never pick a shape that lacks the property, because the fallback
                // compares equal, so getPropertyOrFail finds it here. If the hierarchy contains
                // the current shape, its own property is equal too and is not reported.
                String parentPrefix = parent
                        .getPropertyOrFail(propName)
                        .getPrefix();
                response.addErrorMessage(
                        "property.redefines.inherited.prefix",
                        property.getContainedIn().getContainedIn().getId(),
                        propName,
                        property.getPrefix(),
                        parent.getId(),
                        propName,
                        parentPrefix
                );
            }
        }

        // A pattern that is untracked or null ends the inheritance check; the prefix result above
        // is kept.
        if (!property.isTracked("pattern") || null == property.getPattern()) {
            return; // no pattern for property
        }

        String regex = property.getPatternString();
        // This follows the same rules as the prefix check: the first shape whose own property has
        // a different non-null pattern string is reported.
        Optional<Shape> parentWithRegex = hierarchy
                .stream()
                .filter(shape -> null != shape.getProperty(propName).orElse(property).getPatternString())
                .filter(shape ->
                        !shape
                                .getProperty(propName)
                                .orElse(property)
                                .getPatternString()
                                .equals(regex))
                .findFirst();
        if (parentWithRegex.isPresent()) {
            Shape parent = parentWithRegex.get();
            // The filter above guarantees the property exists in the selected shape, so
            // orElseThrow is not expected to fire.
            String parentRegex = parent
                    .getProperty(propName)
                    .orElseThrow(() -> new InvalidSchemaException("Unknown parent."))
                    .getPatternString();
            response.addErrorMessage(
                    "property.redefines.inherited.regex",
                    property.getContainedIn().getContainedIn().getId(),
                    propName,
                    property.getPatternString(),
                    parent.getId(),
                    propName,
                    parentRegex
            );
        }
    }

    private void checkIfRegexAndPrefixAreAllowed(String path, PropertyShape property, OperationResponse response) {
        if (
                (property.isTracked("pattern") && property.getPattern() != null)
                        ||
                        (property.isTracked("prefix") && property.getPrefix() != null)
        ) {
            // A non-scalar range other than "iri" is an error; for example, a prefix on a property
            // whose range is an object id.
            if (!property.isScalarType() && !"iri".equals(property.getRange())) {
                response.addErrorMessage("property.invalid.use.of.regex.or.prefix", property.getName(), path, property.getRange());
            }

            // A non-string scalar only draws a warning, and this branch cannot fire together with
            // the error above.
            if (property.isScalarType() && !property.getScalarType().treatedAsString()) {
                response.addWarningMessage("property.invalid.use.of.regex.non.string", property.getName(), path);
            }
        }
    }

    private void validateRegex(String path, PropertyShape property, OperationResponse response) {
        // A blank or untracked pattern is not compiled.
        if (!property.isTracked("pattern") || !StringUtils.isNotBlank(property.getPatternString())) {
            return;
        }

        String patternString = property.getPatternString();
        Pattern pattern = null;
        // Compilation is retried until it succeeds. Each "Illegal repetition" failure escapes one
        // more character and loops, and any other syntax error reports and returns. The escaped
        // copy is used only for compiling, while messages show the original pattern.
        while (null == pattern) {
            try {
                pattern = Pattern.compile(patternString);
            } catch (PatternSyntaxException pse) {
                if (pse.getMessage().contains("Illegal repetition near index ")) {
                    // A backslash is inserted before the character after the reported index; for
                    // example, index 1 on "ab{c}" gives "ab" + "\" + "{" + "c}", which is
                    // "ab\{c}".
                    char offendingChar = patternString.charAt(pse.getIndex() + 1);
                    patternString = patternString.substring(0, pse.getIndex() + 1)
                            + "\\"
                            + offendingChar
                            + patternString.substring(pse.getIndex() + 2);
                    continue;
                }
                response.addErrorMessage(
                        "property.invalid.regex",
                        property.getName(),
                        path,
                        property.getPatternString(),
                        pse.getMessage()
                );
                return;
            }
        }
    }

    private void validateFlags(String path, PropertyShape property, OperationResponse response) {
        if (
                !property.isTracked("pattern") ||
                        !(property.getPatternAndFlags() instanceof List) ||
                        (((List<?>) property.getPatternAndFlags()).size() <= 1)
        ) {
            return;
        }

        // The second list element is the flags string, and the cast is only reached after the
        // datatype check passed. split("(?!^)") cuts it into single characters: "Im" becomes
        // ["i","m"] and passes, "ig" fails on "g", and "" splits to [""], which also fails.
        String flags = (String) ((List<?>) property.getPatternAndFlags()).get(1);
        String[] tokenizedFlags = flags.toLowerCase().split("(?!^)");
        if (!VALID_FLAGS.containsAll(Arrays.asList(tokenizedFlags))) {
            response.addErrorMessage(
                    "property.invalid.regex.flags",
                    property.getName(),
                    path,
                    flags,
                    VALID_FLAGS);
        }
    }

    private boolean arePatternOrFlagsInvalid(String path, PropertyShape property, OperationResponse response) {
        if (!property.isTracked("pattern") || property.getPatternAndFlags() == null) {
            // no pattern defined.
            return false;
        } else {
            Object patternAndFlags = property.getPatternAndFlags();
            // Every list element must be a String; an empty list passes because allMatch is true
            // for no elements.
            if (patternAndFlags instanceof List) {
                if (!((List<?>) patternAndFlags).stream().allMatch(item -> item instanceof String)) {
                    response.addErrorMessage(
                            "property.validation.pattern.datatype",
                            property.getName(),
                            path,
                            property.getPattern());
                    return true;
                }
            } else {
                // A single value must be a String; for example, a numeric pattern such as 42 is
                // rejected with the datatype error.
                if (!(patternAndFlags instanceof String)) {
                    response.addErrorMessage(
                            "property.validation.pattern.datatype",
                            property.getName(),
                            path,
                            property.getPattern());
                    return true;
                }
            }
        }
        return false;
    }
}
