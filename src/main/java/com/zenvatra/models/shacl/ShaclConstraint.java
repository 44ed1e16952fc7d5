package com.zenvatra.models.shacl;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shapes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.vocabulary.DASH;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.XSD;

/**
 * Enumeration of the constraints used in SHACL. Each constraint holds its SHACL predicate, the name of the
 * constraint component used in SHACL validation reports and a builder that converts a constraint value into
 * the corresponding {@link ShaclNode}.
 */
public enum ShaclConstraint {
    DATATYPE(SHACL.DATATYPE, SHACL.DATATYPE_CONSTRAINT_COMPONENT, Datatype::new),
    FLAGS(SHACL.FLAGS, SHACL.PATTERN_CONSTRAINT_COMPONENT_FLAGS, ShaclConstraint::processFlags),
    HAS_VALUE(SHACL.HAS_VALUE, SHACL.HAS_VALUE_CONSTRAINT_COMPONENT, ShaclConstraint::processHasValue),
    MAX_COUNT(SHACL.MAX_COUNT, SHACL.MAX_COUNT_CONSTRAINT_COMPONENT, ShaclConstraint::processMaxCount),
    MAX_LENGTH(SHACL.MAX_LENGTH, SHACL.MAX_LENGTH_CONSTRAINT_COMPONENT, MaxLength::new),
    MIN_COUNT(SHACL.MIN_COUNT, SHACL.MIN_COUNT_CONSTRAINT_COMPONENT, ShaclConstraint::processMinCount),
    MIN_LENGTH(SHACL.MIN_LENGTH, SHACL.MIN_LENGTH_CONSTRAINT_COMPONENT, MinLength::new),
    NODE(SHACL.NODE, SHACL.NODE_CONSTRAINT_COMPONENT, ShapeReference::new),
    PATTERN(SHACL.PATTERN, SHACL.PATTERN_CONSTRAINT_COMPONENT, ShaclConstraint::processPattern),
    MIN_INCLUSIVE(SHACL.MIN_INCLUSIVE, SHACL.MIN_INCLUSIVE_CONSTRAINT_COMPONENT, MinInclusive::new),
    MAX_INCLUSIVE(SHACL.MAX_INCLUSIVE, SHACL.MAX_INCLUSIVE_CONSTRAINT_COMPONENT, MaxInclusive::new),
    MAX_EXCLUSIVE(SHACL.MAX_EXCLUSIVE, SHACL.MAX_EXCLUSIVE_CONSTRAINT_COMPONENT, MaxExclusive::new),
    MIN_EXCLUSIVE(SHACL.MIN_EXCLUSIVE, SHACL.MIN_EXCLUSIVE_CONSTRAINT_COMPONENT, MinExclusive::new),
    UNIQUE_LANG(SHACL.UNIQUE_LANG, SHACL.UNIQUE_LANG_CONSTRAINT_COMPONENT, UniqueLang::new),
    LANG_IN(SHACL.LANGUAGE_IN, SHACL.LANGUAGE_IN_CONSTRAINT_COMPONENT, LangIn::new),
    IN(SHACL.IN, SHACL.IN_CONSTRAINT_COMPONENT, In::new),
    HAS_VALUE_IN(DASH.hasValueIn, DASH.HasValueInConstraintComponent, HasValueIn::new),
    /**
     * The report name equals the predicate, so the lookup key here is qualifiedValueShape.
     */
    QUALIFIED_VALUE_SHAPE(SHACL.QUALIFIED_VALUE_SHAPE, SHACL.QUALIFIED_VALUE_SHAPE,
            ShaclConstraint::processQualifiedValueShape),
    QUALIFIED_MAX_COUNT(SHACL.QUALIFIED_MAX_COUNT, SHACL.QUALIFIED_MAX_COUNT_CONSTRAINT_COMPONENT,
            QualifiedMaxCount::new),
    QUALIFIED_MIN_COUNT(SHACL.QUALIFIED_MIN_COUNT, SHACL.QUALIFIED_MIN_COUNT_CONSTRAINT_COMPONENT,
            QualifiedMinCount::new);

    /**
     * Lookup for finding the {@link ShaclConstraint} matching the constraint component named in a SHACL
     * validation report, keyed by the local report name.
     */
    private static final Map<String, ShaclConstraint> constraintLookup = new HashMap<>();

    static {
        // Keys are local report names only. If two constants shared one, the later constant in
        // declaration order would win.
        for (ShaclConstraint constraint : ShaclConstraint.values()) {
            constraintLookup.put(constraint.getLocalReportName(), constraint);
        }
    }

    /**
     * The RDF name of the corresponding SHACL constraint
     */
    private final IRI name;
    private final IRI reportName;
    private final Function<ConstraintContext, ShaclNode> builder;

    /**
     * Constructs a new {@link ShaclConstraint} for a certain RDF IRI.
     *
     * @param name         The IRI of the corresponding SHACL constraint predicate.
     * @param reportName   The IRI of the constraint component reported for the corresponding SHACL constraint
     * @param nodeProvider Builder of a {@link ShaclNode}, which converts the value of a certain constraint into a
     *                     {@link ShaclNode} object (one of the subclasses).
     */
    ShaclConstraint(IRI name, IRI reportName, Function<ConstraintContext, ShaclNode> nodeProvider) {
        this.name = name;
        this.reportName = reportName;
        this.builder = nodeProvider;
    }

    public String getLocalName() {
        return name.getLocalName();
    }

    public String getLocalReportName() {
        return reportName.getLocalName();
    }

    public Function<ConstraintContext, ShaclNode> getBuilder() {
        return builder;
    }

    /**
     * Converts the raw representation of a string to a Turtle literal (double-quoted, with backslashes, double quotes and
     * line breaks escaped).
     */
    public static String toTurtleString(String rawString) {
        // Quotes are escaped before the outer quotes are added, so the wrapping quotes stay
        // unescaped. For example, a"b becomes "a\"b".
        if (rawString.contains("\\"))
            rawString = rawString.replace("\\", "\\\\");
        if (rawString.contains("\""))
            rawString = rawString.replace("\"", "\\\"");
        if (rawString.contains("\n"))
            rawString = rawString.replace("\n", "\\n");
        if (rawString.contains("\r"))
            rawString = rawString.replace("\r", "\\r");

        // Surround string with quotes after replacing everything within the string
        return "\"" + rawString + "\"";
    }

    /**
     * Returns the reference name of the SHACL shape that corresponds to the range of a property.
     * Shape identifiers are {@code <prefix>:<range>Ref} for regular classes and {@code <prefix>:_<range>Ref}
     * for abstract ones.
     *
     * @param somlProp The property having class that is target of the link
     * @param shapePfx The prefix declared for the SHACL URIs
     * @return The local shape name, as expected by SHACL (prefix added)
     */
    public static String toShaclTargetReference(PropertyShape somlProp, String shapePfx) {
        // This walks three containers up to reach the shape set. The range must be a shape in that
        // set, or the isAbstract call fails.
        Shapes shapes = somlProp.getContainedIn().getContainedIn().getContainedIn();

        StringBuilder targetId = new StringBuilder(shapePfx).append(":");
        if (shapes.get(somlProp.getRange()).isAbstract()) {
            // Add a prefix for abstract object types
            targetId.append("_");
        }
        // With prefix ex and range Person, this gives ex:PersonRef, or ex:_PersonRef when Person
        // is abstract.
        targetId.append(somlProp.getRange()).append("Ref");
        return targetId.toString();
    }

    /**
     * Normalizes the value of a sh:hasValue constraint. String values of scalar targets and literals with
     * datatype string are wrapped in double quotes.
     *
     * @param context {@code ConstraintContext} holding the value to be serialized
     */
    private static HasValue processHasValue(ConstraintContext context) {
        String normalizedValue = null;
        Object value = context.getConstraintValue();
        if (value instanceof String) {
            // A null scalar flag is treated as not scalar, so the string is passed through
            // unquoted.
            if (Boolean.TRUE.equals(context.isTargetScalar())) {
                // scalar string values should be wrapped in double quotes
                normalizedValue = StringUtils.wrapIfMissing((String) value, '"');
            } else {
                normalizedValue = (String) value;
            }
        } else if (value instanceof Literal) {

            // Only the datatype's local name is compared, so any datatype whose local name is
            // "string" qualifies.
            if (((Literal) value).getDatatype().getLocalName().equals(XSD.STRING.getLocalName())) {
                // Render string literals with datatype string wrapped in double quotes.
                normalizedValue = StringUtils.wrapIfMissing(value.toString(), '"');
            } else {
                normalizedValue = value.toString();
            }
        }

        // Any value that is neither a String nor a Literal, including null, ends up here.
        if (null == normalizedValue) {
            throw new IllegalArgumentException("Value for sh:hasValue has not been converted!");
        }
        return new HasValue(normalizedValue);
    }

    /**
     * Ensures the value of a new qualifiedValueShape is a {@link ShaclNode} and returns the created qualifiedValueShape
     * node for appending in the context of a property shape.
     *
     * @param context {@code ConstraintContext} for this qualifiedValueShape
     * @return a node wrapping the value of the qualifiedValueShape constraint
     */
    private static ShaclNode processQualifiedValueShape(ConstraintContext context) {
        Object value = context.getConstraintValue();

        // The value is nested one level under a new container. That container carries the
        // sh:qualifiedValueShape predicate.
        if (value instanceof ShaclNode) {
            // Each qualifiedValueShape wraps its node under the sh:qualifiedValueShape predicate
            QualifiedValueShape valueShape = new QualifiedValueShape();
            valueShape.appendToNodes((ShaclNode) value);
            return valueShape;
        } else {
            throw new IllegalArgumentException(String.format("Trying to add a non-node value, %s, to a " +
                    "qualifiedValueShape!", value));
        }
    }

    /**
     * Returns the {@code ShaclConstraint} constant whose constraint component name matches the one found in a
     * SHACL report.
     *
     * @param reportName The local name of the constraint component, as found in a SHACL report
     * @return The corresponding {@link ShaclConstraint} or {@code null} if none found.
     */
    public static ShaclConstraint forReport(String reportName) {

        // A null name yields null, the same result as an unknown name.
        if (null == reportName) {
            return null;
        } else {
            return constraintLookup.get(reportName);
        }
    }

    /**
     * Generates a new SHACL {@code Pattern} node after properly handling the different formats, a "PATTERN" constraint
     * may be in.
     *
     * @param context {@code ConstraintContext} for this Pattern
     * @return {@code Pattern} node with stored pattern string converted to proper literal
     */
    private static ShaclNode processPattern(ConstraintContext context) {
        Object value = context.getConstraintValue();
        // In list form, index 0 holds the pattern and index 1 the flags (see processFlags). A
        // non-String element fails the cast.
        if (value instanceof String) {
            return new Pattern(toTurtleString((String) value));
        } else if (value instanceof List
                && !((List) value).isEmpty()
                && null != ((List<?>) value).get(0)) {
            return new Pattern(toTurtleString((String) ((List) value).get(0)));
        }
        // A null result means no pattern node is produced, so callers must accept null.
        return null;
    }

    /**
     * Processes the appropriate values for flags out of multiple supported annotation formats.
     */
    private static ShaclNode processFlags(ConstraintContext context) {
        Object value = context.getConstraintValue();
        // The flags come from index 1 of the same list that holds the pattern at index 0. A list
        // of size one therefore yields no flags.
        if (value instanceof String) {
            return new PatternFlags(toTurtleString((String) value));
        } else if (value instanceof List
                && ((List<?>) value).size() > 1
                && null != ((List<?>) value).get(1)) {
            return new PatternFlags(toTurtleString((String) ((List<?>) value).get(1)));
        }
        return null;
    }

    /**
     * String counts are parsed, so a non-numeric string throws NumberFormatException. Any other
     * non-Integer type fails the cast.
     */
    private static ShaclNode processMinCount(ConstraintContext context) {
        Object value = context.getConstraintValue();
        if (value instanceof String) {
            return new MinCount(Integer.parseInt((String) value));
        }
        return new MinCount((Integer) value);
    }

    private static ShaclNode processMaxCount(ConstraintContext context) {
        Object value = context.getConstraintValue();
        // The value "inf" marks an unbounded count, so no sh:maxCount node is produced.
        if ("inf".equals(value)) {
            return null;
        }
        if (value instanceof String) {
            return new MaxCount(Integer.parseInt((String) value));
        }
        return new MaxCount((Integer) value);
    }

    /**
     * The check compares local names rather than constant identity.
     */
    public boolean isLengthConstraint() {
        return this.getLocalName().equals(MAX_LENGTH.getLocalName()) ||
                this.getLocalName().equals(MIN_LENGTH.getLocalName());
    }
}
