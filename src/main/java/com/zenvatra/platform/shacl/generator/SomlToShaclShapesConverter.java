/*
 * Converts a SOML schema into a SHACL schema with one node shape per user-defined object, copying
 * the SOML prefixes across. For each shape, convert walks its non-ignored properties and calls
 * generateConstraints. That method first adds cardinality, value-set and datatype or node
 * constraints, then string or numeric constraints. String properties with a language config get
 * language-tag rules: sh:uniqueLang, sh:languageIn, or-combinations, or qualified value shapes
 * that clone the property path. A second "reference" node shape is also emitted for any shape that
 * some property uses as its range.
 */
package com.zenvatra.platform.shacl.generator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ShaclProperty;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.ShaclTargetNode;
import com.zenvatra.models.ShaclType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaConverter;
import com.zenvatra.models.SpecialPrefixes;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.ValueConversionException;
import com.zenvatra.models.shacl.ConstraintContext;
import com.zenvatra.models.shacl.Or;
import com.zenvatra.models.shacl.ShaclConstraint;
import com.zenvatra.models.shacl.ShaclNode;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.ShaclBindException;
import com.zenvatra.sparql.Rdf4jInputValueConverter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.util.Literals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SomlToShaclShapesConverter implements SomlSchemaConverter<ShaclSchema> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SomlToShaclShapesConverter.class);

    /**
     * List of token types which are not real lang tags, so they do not get processed as such.
     */
    private static final Set<LangFilter.TokenType> SPECIAL_TOKEN_TYPES =
            EnumSet.of(LangFilter.TokenType.NO_LANG, LangFilter.TokenType.UNIQUE,
                    LangFilter.TokenType.ALL);

    /**
     * Language tag prefix for invented tags, left unnormalized.
     */
    private static final String LANG_TAG_INVENTED = "i";

    /**
     * Language tag prefix for extensions, left unnormalized.
     */
    private static final String LANG_TAG_EXTENSION = "u";

    /**
     * Reported by isEnabled; the no-argument constructor leaves it false.
     */
    private final boolean enabled;
    /**
     * Converts SOML literal values (bounds, value lists) into RDF4J values typed by the property's
     * scalar type.
     */
    Rdf4jInputValueConverter valueConverter = new Rdf4jInputValueConverter();

    public SomlToShaclShapesConverter() {
        this.enabled = false;
    }

    public SomlToShaclShapesConverter(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public ShaclSchema convert(SomlSchema soml) throws SomlConversionException {
        LOGGER.info("Converting SOML {} to SHACL", soml.getId());
        long startTime = System.currentTimeMillis();
        // The schema takes the SOML id and label, and its prefix table is used below to shorten
        // each property IRI for sh:path.
        ShaclSchema shaclSchema = new ShaclSchema(soml.getId(), soml.getLabel());
        shaclSchema.setPrefixes(soml.getPrefixes());
        shaclSchema.setSpecialPrefixes(soml.getSpecialPrefixes());
        Shapes shapes = soml.getObjects();
        // System shapes and mutation-response shapes are excluded here, but requiresReferenceShape
        // still scans every shape in the SOML.
        List<Shape> validShapes = fetchValidatedShapes(shapes);
        for (Shape shape : validShapes) {
            String id = shape.getId();
            ShaclTargetNode targetNode =
                    new ShaclTargetNode(shape, ShaclType.NODE_SHAPE, shaclSchema);
            // Shape types combine the shape's hierarchy from the full Shapes collection with its
            // declared subtypes.
            targetNode.setShapeTypes(shapes.getHierarchy(id), shape.getSubTypes());
            addBaseNameProp(shape, targetNode);
            List<PropertyShape> validProps = fetchValidatedProps(shape);
            for (PropertyShape prop : validProps) {
                ShaclProperty property = new ShaclProperty(targetNode, prop);
                property.setPath(shaclSchema.getPrefixes().toShortIri(prop.getName()));
                generateConstraints(soml, prop, property);
            }
            // If any shape has a property whose range is this shape's id, a second node shape is
            // built with the extra true flag and the same shape types. It is added to the schema
            // before the main node shape.
            if (requiresReferenceShape(shapes, id)) {
                ShaclTargetNode refTargetNode = new ShaclTargetNode(shape, ShaclType.NODE_SHAPE,
                        shaclSchema, true);
                refTargetNode.setShapeTypes(targetNode.getShapeTypes());
                shaclSchema.addShaclNode(refTargetNode);
            }
            shaclSchema.addShaclNode(targetNode);
        }
        LOGGER.info("Succesfully converted SOML to SHACL in {} ms",
                (System.currentTimeMillis() - startTime));
        // Serializing to Turtle is guarded by isDebugEnabled, so the cost is only paid when debug
        // logging is on.
        LOGGER.debug("Outputting SHACL schema.");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(shaclSchema.toTurtle());
        }
        return shaclSchema;
    }

    /**
     * Returns true as soon as one property of any shape has a range equal to id. Because convert
     * calls this once per shape, total cost grows with shapes times all their properties.
     */
    private boolean requiresReferenceShape(Shapes shapes, String id) {
        return shapes.values().stream().anyMatch(otherShape -> otherShape.getAllProperties()
                .values().stream().anyMatch(propShape -> propShape.getRange().equals(id)));
    }

    /**
     * Properties flagged with validation ignored get no SHACL property shape and no constraints.
     */
    private List<PropertyShape> fetchValidatedProps(Shape shape) {
        return shape.getProps().values().stream()
                .filter(propShape -> !propShape.getValidationIgnored())
                .collect(Collectors.toList());
    }

    // For each prop add the corresponding constraints, based on what type it is
    private void generateConstraints(SomlSchema soml, PropertyShape prop, ShaclProperty shaclProp) {
        // Order matters only for which constraints exist, not for correctness. The "iri" range
        // skips the datatype step but still reaches generateStringConstraints, and boolean scalars
        // get only cardinality, value-set and datatype constraints.
        generateCardinalityConstraint(shaclProp, prop);
        generateValueInSetConstraints(shaclProp, prop);
        // No need for range constraints on plain IRIs
        if (!prop.getRange().equals("iri")) {
            generateRangeConstraints(shaclProp, prop, soml);
        }

        if (prop.isScalarType()) {
            // Handle special types inheriting from xsd:string
            if (prop.getRange().equals("string")
                    || prop.getRange().equals("iri")
                    || prop.getScalarType().isLangStringSupported()) {

                generateStringConstraints(shaclProp, prop);
                // Leave booleans unconstrained
            } else if (!prop.getRange().equals("boolean")) {
                generateNumberConstraints(shaclProp, prop);
            }
        }
    }

    /**
     * Returns the shapes that are neither system shapes nor mutation responses.
     *
     * @param shapes - raw shapes
     * @return - valid shapes
     */
    private List<Shape> fetchValidatedShapes(Shapes shapes) {
        // A shape is dropped if its id is in Shapes.SYSTEM_SHAPES or contains "_Mutation_Response"
        // anywhere, e.g. "Person_Mutation_Response".
        return shapes.values().stream()
                .filter(singleShape -> !Shapes.SYSTEM_SHAPES.contains(singleShape.getId())
                        && !singleShape.getId().contains("_Mutation_Response"))
                .collect(Collectors.toList());
    }

    private void addBaseNameProp(Shape shape, ShaclTargetNode targetNode) {
        // No name property is generated when the shape has no name, or when it already declares a
        // property whose key equals that name, because that property gets its own constraints.
        if (null == shape.getName() || shape.getAllProperties().containsKey(shape.getName())) {
            return;
        }
        // The null target property marks this as a synthetic property. Its path is the shape's
        // name IRI, and it requires exactly one xsd:string value (min and max count 1).
        ShaclProperty shaclName = new ShaclProperty(targetNode, null);
        shaclName.setPath(shape.getNameIri());
        shaclName.addConstraint(ShaclConstraint.MAX_COUNT,
                new ConstraintContext(Boolean.TRUE, 1));
        shaclName.addConstraint(ShaclConstraint.MIN_COUNT,
                new ConstraintContext(Boolean.TRUE, 1));
        shaclName.addConstraint(ShaclConstraint.DATATYPE,
                new ConstraintContext(Boolean.TRUE, "xsd:string"));
    }

    private void generateNumberConstraints(ShaclProperty shaclProp, PropertyShape somlProp) {
        // A single context object is reused for all four bounds; its value is replaced before each
        // addConstraint call.
        ConstraintContext context = new ConstraintContext(somlProp.isScalarType(), null);

        try {
            // Each bound present is converted to the property's scalar type. For example, a
            // minInclusive of "0" on an integer property becomes an integer literal for
            // sh:minInclusive.
            if (null != somlProp.getMinInclusive()) {
                context.setConstraintValue(valueConverter.convert(somlProp.getMinInclusive(),
                        somlProp.getScalarType()));
                shaclProp.addConstraint(ShaclConstraint.MIN_INCLUSIVE, context);
            }
            if (null != somlProp.getMaxInclusive()) {
                context.setConstraintValue(valueConverter.convert(somlProp.getMaxInclusive(),
                        somlProp.getScalarType()));
                shaclProp.addConstraint(ShaclConstraint.MAX_INCLUSIVE, context);
            }
            if (null != somlProp.getMinExclusive()) {
                context.setConstraintValue(valueConverter.convert(somlProp.getMinExclusive(),
                        somlProp.getScalarType()));
                shaclProp.addConstraint(ShaclConstraint.MIN_EXCLUSIVE, context);
            }
            if (null != somlProp.getMaxExclusive()) {
                context.setConstraintValue(valueConverter.convert(somlProp.getMaxExclusive(),
                        somlProp.getScalarType()));
                shaclProp.addConstraint(ShaclConstraint.MAX_EXCLUSIVE, context);
            }

        } catch (ValueConversionException vce) {
            // Any bound that cannot be converted aborts the whole conversion with
            // COULD_NOT_BIND_SHACL, naming the property and the converter's message.
            throw new ShaclBindException(String.format(
                    "Property: %s defines illegal numerical constraint %s", somlProp.getName(),
                    vce.getMessage()), ErrorCode.COULD_NOT_BIND_SHACL);
        }
    }

    private void generateStringConstraints(ShaclProperty shaclProp, PropertyShape somlProp) {
        boolean isScalar = somlProp.isScalarType();

        if (null != somlProp.getMinLength()) {
            shaclProp.addConstraint(ShaclConstraint.MIN_LENGTH,
                    new ConstraintContext(isScalar, somlProp.getMinLength()));
        }

        if (null != somlProp.getMaxLength()) {
            shaclProp.addConstraint(ShaclConstraint.MAX_LENGTH,
                    new ConstraintContext(isScalar, somlProp.getMaxLength()));
        }

        // The pattern arrives either as a bare regex string or as a list of pattern followed by
        // flags.
        Object pattern = somlProp.getPatternAndFlags();
        if (pattern instanceof String) {
            shaclProp.addConstraint(ShaclConstraint.PATTERN, new ConstraintContext(isScalar, pattern));
        } else if (pattern instanceof List && !((List<?>) pattern).isEmpty()) {
            shaclProp.addConstraint(ShaclConstraint.PATTERN, new ConstraintContext(isScalar, ((List<?>) pattern).get(0)));
            if (((List<?>) pattern).size() == 2) {
                shaclProp.addConstraint(ShaclConstraint.FLAGS, new ConstraintContext(isScalar, ((List<?>) pattern).get(1)));
            }
        }

        // Language rules are built only when a language config exists and it has a validate
        // expression; a config without one adds no language constraints.
        if (null != somlProp.getLangConfig() && null != somlProp.getLangConfig().getValidate()) {
            generateLanguageConstraints(shaclProp, somlProp);
        }
    }

    /**
     * Generate language tag related constraints.
     *
     * @param shaclProp Shacl property shape
     * @param somlProp Property in the soml schema
     */
    private void generateLanguageConstraints(ShaclProperty shaclProp, PropertyShape somlProp) {
        // Grab the tokens for the string scalar
        List<LangFilter.Token> tokens = somlProp.getLangConfig().getValidator().getTokens();
        // Holds the RDF datatypes that plain (untagged) values may carry: the scalar's own
        // datatype, or one per union member.
        List<String> rdfTypes = new ArrayList<>();
        if (!somlProp.getScalarType().isUnionType()) {
            rdfTypes.add(somlProp.getScalarType().getRdf());
        } else {
            somlProp.getScalarType().getUnionTypes().forEach(scalar -> rdfTypes.add(scalar.getRdf()));
        }

        // Leave out rdf:langString, only the remaining datatypes are used below
        rdfTypes.removeIf(scalar -> scalar.equals("rdf:langString"));

        // First check if we have uniqueness constraint
        // If we have, we should always also have a datatype constraint to validate the nolang case
        boolean isUnique = tokens.stream().anyMatch(token -> token.getType() == LangFilter.TokenType.UNIQUE);
        // Unique-language adds sh:uniqueLang. If a top-level NO_LANG token is also present, each
        // remaining datatype gets a qualified shape capping untagged values of that datatype at
        // one (or zero if the token is an exclusion).
        if (isUnique) {
            shaclProp.addConstraint(ShaclConstraint.UNIQUE_LANG, new ConstraintContext(true, true));

            tokens.stream().filter(token -> token.getType() == LangFilter.TokenType.NO_LANG).findFirst()
                    .ifPresent(token -> rdfTypes
                            .forEach(rdfType -> addQualifiedConstraint(shaclProp, token, rdfType, ShaclConstraint.DATATYPE, true, false)));
        }
        // A "~" anywhere in the validate string permits every tag, so no ALL, languageIn or
        // datatype-or constraints follow; uniqueness added above still applies.
        if (somlProp.getLangConfig().getValidate().contains("~")) {
            // No need for any additional constraints if all language tags are allowed
            return;
        }
        // Check for the ALL token.
        // If we have that then we are dealing with a language which has to be present with every tag
        tokens.stream().filter(token -> token.getType() == LangFilter.TokenType.ALL)
                .map(LangFilter.TokenGroup.class::cast)
                .flatMap(tokenGroup -> tokenGroup.getTokens().stream())
                .filter(token -> LangFilter.TokenType.EXACT_MATCH.equals(token.getType())
                        || LangFilter.TokenType.NO_LANG.equals(token.getType()))
                .forEach(token -> addAllLangQualifiedShape(shaclProp, token, rdfTypes, isUnique));

        // Collect the included exact-match language tags, expanding token groups
        Function<LangFilter.Token, Stream<LangFilter.Token>> expandTokenGroups = token -> {
            if (token instanceof LangFilter.TokenGroup) {
                return ((LangFilter.TokenGroup) token).getTokens().stream();
            } else {
                return Stream.of(token);
            }
        };
        // For example, inclusion tokens "en" and "de" plus a NO_LANG token yield ["en", "de"]
        // after RDF4J normalization; blank results are dropped.
        List<String> sanitizedLangs = tokens.stream()
                .flatMap(expandTokenGroups)
                .filter(token -> !SPECIAL_TOKEN_TYPES.contains(token.getType()))
                // Skip exclusion as of now (even though it is supported)
                .filter(LangFilter.Token::isInclusion)
                .filter(token -> LangFilter.TokenType.EXACT_MATCH.equals(token.getType()))
                .map(token -> Literals.normalizeLanguageTag(token.getValue()))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        // Skip any unnecessary work if we do not have any additional lang filters or they are given as exclusions
        if (sanitizedLangs.isEmpty()) {
            // No inclusion exact tags means there is no languageIn list to build, so the method
            // stops.
            return;
        }

        // If the allowed langs do not include the empty language then
        // The lang_in constraint must be added
        boolean emptyLanguage = tokens.stream()
                .anyMatch(token -> token.getType() == LangFilter.TokenType.NO_LANG);
        // Only top-level tokens are checked for NO_LANG here, so a NO_LANG inside a group does not
        // count. For a non-union property without untagged values, a plain sh:languageIn is
        // enough.
        if (!emptyLanguage && !somlProp.getScalarType().isUnionType()) {
            shaclProp.addConstraint(ShaclConstraint.LANG_IN, new ConstraintContext(true, sanitizedLangs));
        } else {
            // Otherwise, for union types or when the empty language is allowed,
            // add an extra or (lang_in, datatype...)
            // The node is built rather than added so it can become the first branch of the or
            // instead of a standalone constraint.
            ShaclNode langIn = ShaclConstraint.LANG_IN.getBuilder().apply(new ConstraintContext(true, sanitizedLangs));
            handleComplexLangInMatch(shaclProp, somlProp, langIn, rdfTypes);
        }
    }

    /**
     * Builds sh:or(languageIn, datatype1, datatype2, ...) so a value passes if its tag is allowed
     * or if it is untagged with one of the listed datatypes. With no datatypes left, the or has
     * the languageIn branch only.
     */
    private void handleComplexLangInMatch(ShaclProperty shaclProp, PropertyShape somlProp, ShaclNode langIn, List<String> rdfTypes) {
        Or or = new Or(langIn);
        if (somlProp.isScalarType()) {
            rdfTypes.forEach(rdfType -> {
                ShaclNode datatype = ShaclConstraint.DATATYPE.getBuilder().apply(new ConstraintContext(true, rdfType));
                or.appendToNodes(datatype);
            });
        }
        // The or node is appended straight to the constraint list rather than through
        // addConstraint, since there is no ShaclConstraint kind to key it by.
        shaclProp.getConstraints().add(or);
    }

    private void addAllLangQualifiedShape(ShaclProperty shaclProp, LangFilter.Token allLang, List<String> rdfTypes,
            boolean isUnique) {
        // A NO_LANG member requires an untagged value for each allowed datatype. Any other member
        // requires its own tag.
        if (LangFilter.TokenType.NO_LANG.equals(allLang.getType())) {
            rdfTypes.forEach(rdfType -> addQualifiedConstraint(shaclProp, allLang, rdfType, ShaclConstraint.DATATYPE, isUnique, true));
        } else {
            // Separator characters at both ends are removed first; for example "en-US;" becomes
            // "en-US". The bare prefixes "i" and "u" are kept as is because they are not complete
            // tags to normalize.
            String normalizedTag = StringUtils.strip(allLang.getValue(), ",-~;");
            if (!normalizedTag.equals(LANG_TAG_INVENTED) && !normalizedTag.equals(LANG_TAG_EXTENSION)) {
                normalizedTag = Literals.normalizeLanguageTag(normalizedTag);
            }
            addQualifiedConstraint(shaclProp, allLang, normalizedTag, ShaclConstraint.LANG_IN, isUnique, true);
        }
    }

    /**
     * Builds an extra property shape on the same node and path whose sh:qualifiedValueShape holds
     * one constraint node (datatype or languageIn), with counts chosen by the token's flags.
     */
    private void addQualifiedConstraint(ShaclProperty shaclProp, LangFilter.Token lang, String constraintValue,
            ShaclConstraint constraint, boolean isUnique, boolean isAll) {
        ShaclProperty propertyShape = new ShaclProperty(shaclProp.getContainedIn(), shaclProp.getTargetProp());
        // Only the path is reused; constraints on the original property are not copied, so this
        // shape counts matching values independently.
        propertyShape.setPath((String) shaclProp.getPath().getValue());

        propertyShape.addConstraint(ShaclConstraint.QUALIFIED_VALUE_SHAPE, new ConstraintContext(true,
                constraint.getBuilder().apply(new ConstraintContext(true, constraintValue))));


        // An excluded tag or datatype is forbidden with qualifiedMaxCount 0, so the isAll and
        // isUnique flags are ignored for exclusions.
        if (lang.isExclusion()) {
            propertyShape.addConstraint(ShaclConstraint.QUALIFIED_MAX_COUNT,
                    new ConstraintContext(true, 0));
        } else {
            // For an inclusion, isAll requires at least one match and isUnique allows at most one;
            // both flags together require exactly one.
            if (isAll) {
                propertyShape.addConstraint(ShaclConstraint.QUALIFIED_MIN_COUNT,
                        new ConstraintContext(true, 1));
            }
            if (isUnique) {
                propertyShape.addConstraint(ShaclConstraint.QUALIFIED_MAX_COUNT,
                        new ConstraintContext(true, 1));
            }
        }
    }

    // Include lower and upper bounds accordingly
    private void generateCardinalityConstraint(ShaclProperty shaclProp, PropertyShape somlProp) {
        boolean isScalar = somlProp.isScalarType();
        // A minimum of 0 or below adds no sh:minCount, which leaves the property optional.
        if (somlProp.getMin() > 0) {
            shaclProp.addConstraint(ShaclConstraint.MIN_COUNT,
                    new ConstraintContext(isScalar, somlProp.getMin()));
        }

        // Single-valued properties are capped at one value. Multi-valued ones use max as a number
        // unless it is "inf" in any letter case; for example "5" gives sh:maxCount 5 and "INF"
        // gives no upper bound. A non-numeric max other than "inf" makes Integer.valueOf throw.
        if (!somlProp.isMultivalued()) {
            shaclProp.addConstraint(ShaclConstraint.MAX_COUNT, new ConstraintContext(isScalar, 1));
        } else if (!somlProp.getMax().equalsIgnoreCase("inf")) {
            shaclProp.addConstraint(ShaclConstraint.MAX_COUNT,
                    new ConstraintContext(isScalar, Integer.valueOf(somlProp.getMax())));
        }
    }

    // Only generate set constraints if the soml-prop defines a value set
    @SuppressWarnings("unchecked")
    private void generateValueInSetConstraints(ShaclProperty shaclProp, PropertyShape somlProp) {
        List<Object> valuesList = somlProp.getValuesIn();
        // A null or empty value list adds neither sh:in nor the has-value constraint.
        if (null == valuesList || valuesList.isEmpty()) {
            return;
        }

        if (somlProp.isScalarType()) {
            // Scalar values are converted to typed literals of the property's scalar type;
            // object-range lists are kept as given.
            valuesList = (List<Object>) valueConverter.convert(valuesList, somlProp.getScalarType());
        }

        ConstraintContext context = new ConstraintContext(somlProp.isScalarType(), valuesList);

        // If the prop has values_list_exclusive true, add it as in(), otherwise
        // add it as has_value
        if (Boolean.TRUE.equals(somlProp.isValuesListExclusive())) {
            shaclProp.addConstraint(ShaclConstraint.IN, context);
        } else {
            shaclProp.addConstraint(ShaclConstraint.HAS_VALUE_IN, context);
        }
    }

    private void generateRangeConstraints(ShaclProperty shaclProp, PropertyShape somlProp,
            SomlSchema soml) {
        SpecialPrefixes specialPfx = soml.getSpecialPrefixes();

        // Check if we're dealing with a scalar or another object
        if (somlProp.isScalarType()) {
            // Here check if it is an union type
            if (!somlProp.getScalarType().isUnionType()) {
                shaclProp.addConstraint(ShaclConstraint.DATATYPE,
                    new ConstraintContext(true, somlProp.getScalarType().getRdf()));
            } else {
                somlProp.getScalarType().getUnionTypes().forEach(
                    scalarType -> shaclProp.addConstraint(ShaclConstraint.DATATYPE,
                        new ConstraintContext(false, scalarType.getRdf())));
            }
        } else {
            // Object-valued properties point to the range shape via sh:node, named using the shape
            // prefix. Conversion fails with IllegalArgumentException if the schema defines no
            // shape prefix.
            String shapePfx = specialPfx.getShapePrefix().orElseThrow(
                    () -> new IllegalArgumentException("Shape prefix is undefined!"));
            shaclProp.addConstraint(ShaclConstraint.NODE,
                    new ConstraintContext(false, ShaclConstraint.toShaclTargetReference(somlProp, shapePfx)));
        }
    }

    /**
     * Runs the full conversion and returns the schema serialized as Turtle.
     */
    public String converSomlToShaclString(SomlSchema schema) throws SomlConversionException {
        return convert(schema).toTurtle();
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }
}
