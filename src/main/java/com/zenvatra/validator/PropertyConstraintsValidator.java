/*
 * Validates the value constraints of every property of every object shape in a SOML schema: string
 * length bounds, the four SHACL min/max inclusive/exclusive bounds, and the allowed-values set.
 * Each property's bounds are first checked against each other, then against the same-named
 * property in the other shapes of its hierarchy, and child bounds must stay inside the parent's.
 * Numeric bounds go through the inner ValueConstraint, which converts raw values to BigDecimals
 * (numbers from their text, date-like strings as epoch milliseconds). It also records which
 * constraints already conflicted, so a conflicting pair is reported once rather than from both
 * sides.
 */
package com.zenvatra.validator;

import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.ValueConversionException;
import com.zenvatra.models.shacl.ShaclConstraint;
import com.zenvatra.soaas.common.validation.ValidationPatterns;
import com.zenvatra.sparql.Rdf4jInputValueConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.Literal;

public class PropertyConstraintsValidator implements SchemaValidator {

  /**
   * Datatype names whose bounds are dates or times rather than plain numbers.
   */
  private static final List<String> DATE_DATATYPES =
      Stream.of("date", "time", "dateTime", "year", "yearMonth").collect(Collectors.toList());

  private static final List<String> NUMBER_DATATYPES =
      Stream.of(
              "integer",
              "int",
              "long",
              "short",
              "byte",
              "double",
              "decimal",
              "float",
              "unsignedLong",
              "unsignedInt",
              "unsignedShort",
              "unsignedByte",
              "positiveInteger",
              "nonPositiveInteger",
              "negativeInteger",
              "nonNegativeInteger",
              "negativeFloat",
              "nonNegativeFloat",
              "positiveFloat",
              "nonPositiveFloat")
          .collect(Collectors.toList());

  /**
   * Union of date and number names, used to decide whether min/max bounds make sense for a
   * property's scalar type.
   */
  private static final List<String> NUMERICAL_DATATYPES =
      Stream.concat(DATE_DATATYPES.stream(), NUMBER_DATATYPES.stream()).collect(Collectors.toList());

  /**
   * Datatype IRI of year literals, used to spot a bound the converter read as a year although the
   * scalar type is not "year".
   */
  private static final String G_YEAR_DATATYPE = "http://www.w3.org/2001/XMLSchema#gYear";
  /**
   * Also used by the inner ValueConstraint instances, which convert bound values through it.
   */
  private InputValueConverter converter = new Rdf4jInputValueConverter();

  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    OperationResponse operationResponse = new OperationResponse();
    Shapes objects = somlSchema.getObjects();
    for (Shape shape : objects.values()) {
      this.validateConstraints(shape, operationResponse);
    }
    return operationResponse;
  }

  /**
   * Every property runs all three checks; the length and set checks write into the shared
   * response, while the numeric check builds its own response that is merged in.
   */
  private void validateConstraints(Shape shape, OperationResponse response) {
    for (PropertyShape prop : shape.getProps().values()) {
      validateLengthConstraint(prop, shape, response);
      response.addAll(validateNumericalConstraints(prop, shape));
      validateSetConstraints(prop, shape, response);
    }
  }

  private void validateLengthConstraint(PropertyShape prop, Shape shape, OperationResponse response) {
    Integer minLength = prop.getMinLength();
    Integer maxLength = prop.getMaxLength();

    // Length bounds on an object property or on a scalar not treated as a string only warn.
    // Scalars still have their bound values validated below, while object properties return.
    if (!prop.isScalarType() || !prop.getScalarType().treatedAsString()) {
      if (null != maxLength || null != minLength) {
        response.addWarningMessage("property.validation.length.range", shape.getId(), prop.getName());
      }
    }

    if(!prop.isScalarType()) {
      return;
    }

    if (null != minLength && minLength < 0) {
      response.addErrorMessage("property.validation.length.datatype", shape.getId(), prop.getName(), "min", minLength);
    }

    if (null != maxLength && maxLength < 0) {
      response.addErrorMessage("property.validation.length.datatype", shape.getId(), prop.getName(), "max", maxLength);
    }

    // e.g. minLength 5 with maxLength 3 gives a conflict error; negative values are reported
    // separately by the two checks above.
    if (null != minLength && null != maxLength && minLength > maxLength) {
      response.addErrorMessage("property.validation.length.conflict", shape.getId(), prop.getName(), minLength, maxLength);
    }

    if (shape.isHierarchyInvalid()) {
      return;
    }
    checkHierarchyLength(prop, shape, response, minLength, maxLength);
  }

  private void checkHierarchyLength(PropertyShape prop, Shape shape, OperationResponse response, Integer minLength, Integer maxLength) {
    List<Shape> parentShapesWithProp = new ArrayList<>();
    try {
      // The shape's own id is filtered out and only shapes that declare the same property are
      // kept; if the hierarchy cannot be built the list stays empty and no inherited check runs.
      parentShapesWithProp =
          shape.getContainedIn().getHierarchy(shape.getId()).stream()
              .filter(hierarchyShape -> !hierarchyShape.getId().equals(shape.getId()))
              .filter(hierarchyShape -> hierarchyShape.getProperty(prop.getName()).isPresent())
              .collect(Collectors.toList());
    } catch (InvalidSchemaException e) {
      // do nothing -> cant verify constraints
    }

    for (Shape parent : parentShapesWithProp) {
      // orElseThrow cannot fire, because the filter kept only shapes that have this property.
      PropertyShape parentProp =
          parent.getProperty(prop.getName()).orElseThrow(RuntimeException::new);
      // A child may narrow the parent's length range but not widen it: parent minLength 5 with
      // child minLength 3, or parent maxLength 10 with child maxLength 20, each give an invariant
      // error.
      if (null != minLength && null != parentProp.getMinLength() && parentProp.getMinLength() > minLength) {
        response.addErrorMessage("property.validation.length.invariant", "min", shape.getId(),
                prop.getName(), minLength, parent.getId(), parentProp.getMinLength());
      }
      if (null != maxLength && null != parentProp.getMaxLength() && parentProp.getMaxLength() < maxLength) {
        response.addErrorMessage("property.validation.length.invariant", "max", shape.getId(),
                prop.getName(), maxLength, parent.getId(), parentProp.getMaxLength());
      }
    }
  }

  /**
   * Uses its own response so the warning test below sees only this property's warning; the caller
   * merges it with addAll.
   */
  private OperationResponse validateNumericalConstraints(PropertyShape prop, Shape shape) {
    OperationResponse localResponse = new OperationResponse();
    ScalarType scalar = prop.getScalarType();
    String qualifiedName = shape.getId() + "." + prop.getName();

    // Bounds on an object property or on a scalar outside NUMERICAL_DATATYPES (e.g. string) only
    // warn. That warning then stops all further bound checks, because this response holds nothing
    // else yet.
    if (rangeDefinedForObject(prop)
        && (!prop.isScalarType()
            || null != scalar && !NUMERICAL_DATATYPES.contains(scalar.getName()))) {
      localResponse.addWarningMessage(
          "property.validation.minmax.range", qualifiedName, prop.getRange(), NUMERICAL_DATATYPES);
    }

    if (prop.isScalarType() && !localResponse.hasWarnings()) {
      // Child constraints are created without the parent flag, so they are converted eagerly below
      // and may act as the source of a comparison.
      ValueConstraint constraintMaxEx = new ValueConstraint(ShaclConstraint.MAX_EXCLUSIVE, qualifiedName, prop.getMaxExclusive(),scalar);
      ValueConstraint constraintMaxIn = new ValueConstraint(ShaclConstraint.MAX_INCLUSIVE, qualifiedName, prop.getMaxInclusive(), scalar);
      ValueConstraint constraintMinEx = new ValueConstraint(ShaclConstraint.MIN_EXCLUSIVE, qualifiedName, prop.getMinExclusive(), scalar);
      ValueConstraint constraintMinIn = new ValueConstraint(ShaclConstraint.MIN_INCLUSIVE, qualifiedName, prop.getMinInclusive(), scalar);

      Set<ValueConstraint> constraints =
          Stream.of(constraintMaxEx, constraintMaxIn, constraintMinEx, constraintMinIn)
              .collect(Collectors.toSet());

      // Conversion either fills each constraint's comparable value or records a datatype error;
      // returning on errors keeps unconverted (null) values out of the comparisons.
      constraints.forEach(constraint -> constraint.convert(prop.getRange(), localResponse));
      if (!localResponse.getErrors().isEmpty()) {
        return localResponse;
      }

      // Arguments go in the order maxEx, minEx, maxIn, minIn, matching the parameter order of
      // compareValueConstraints.
      compareValueConstraints(
          localResponse, constraintMaxEx, constraintMinEx, constraintMaxIn, constraintMinIn);

      if (!localResponse.getErrors().isEmpty()) {
        return localResponse;
      }

      // Parent checks only run once the property's own bounds are consistent.
      if (!shape.isHierarchyInvalid()) {
        try {
          checkParentConstraints(
              localResponse,
              shape,
              prop.getName(),
              shape.getContainedIn().getHierarchy(shape.getId()),
              scalar,
              constraints);
        } catch (InvalidSchemaException e) {
          // hierarchy invalid, skip
        }
      }
    }
    return localResponse;
  }

  private void checkParentConstraints(
      OperationResponse response,
      Shape shape,
      String propName,
      List<Shape> hierarchy,
      ScalarType scalar,
      Set<ValueConstraint> constraints) {

    // Removes the shape itself from the given list so it is not compared as its own parent.
    hierarchy.removeIf(candidate -> candidate.getId().equals(shape.getId()));
    for (Shape parent : hierarchy) {
      if (!parent.getProperty(propName).isPresent()) {
        continue;
      }
      PropertyShape prop = parent.getProperty(propName).get();
      String parentName = parent.getId() + "." + propName;
      // Parent constraints take the child's scalar type and are flagged as parent. They are not
      // converted here but lazily in ValueConstraint.compareTo, when a child bound is compared
      // against them.
      ValueConstraint parentMaxEx = new ValueConstraint(ShaclConstraint.MAX_EXCLUSIVE, parentName, prop.getMaxExclusive(), scalar, true);
      ValueConstraint parentMaxIn = new ValueConstraint(ShaclConstraint.MAX_INCLUSIVE, parentName, prop.getMaxInclusive(), scalar, true);
      ValueConstraint parentMinEx = new ValueConstraint(ShaclConstraint.MIN_EXCLUSIVE, parentName, prop.getMinExclusive(), scalar, true);
      ValueConstraint parentMinIn = new ValueConstraint(ShaclConstraint.MIN_INCLUSIVE, parentName, prop.getMinInclusive(), scalar, true);

      compareInheritedValues(response, constraints, parentMaxEx, parentMaxIn, parentMinEx, parentMinIn);
    }
  }

  private void compareInheritedValues(OperationResponse response, Set<ValueConstraint> constraints, ValueConstraint parentMaxEx, ValueConstraint parentMaxIn, ValueConstraint parentMinEx, ValueConstraint parentMinIn) {
    // Each present child bound must not widen the parent's bound of the same kind, e.g. child
    // maxInclusive 100 against parent maxInclusive 50. The child bound is then placed in its own
    // slot among the parent's other bounds, so the usual consistency rules test it against them.
    for (ValueConstraint childConstraint : constraints) {
      if (!childConstraint.isPresent()) {
        continue;
      }

      if (childConstraint.getName().equals(ShaclConstraint.MAX_EXCLUSIVE.getLocalName())) {
        compareTo(response, childConstraint, parentMaxEx, greaterThan(), 0);
        compareValueConstraints(response, childConstraint, parentMinEx, parentMaxIn, parentMinIn);
      }
      if (childConstraint.getName().equals(ShaclConstraint.MAX_INCLUSIVE.getLocalName())) {
        compareTo(response, childConstraint, parentMaxIn, greaterThan(), 0);
        compareValueConstraints(response, parentMaxEx, parentMinEx, childConstraint, parentMinIn);
      }
      if (childConstraint.getName().equals(ShaclConstraint.MIN_EXCLUSIVE.getLocalName())) {
        compareTo(response, childConstraint, parentMinEx, lessThan(), 0);
        compareValueConstraints(response, parentMaxEx, childConstraint, parentMaxIn, parentMinIn);
      }
      if (childConstraint.getName().equals(ShaclConstraint.MIN_INCLUSIVE.getLocalName())) {
        compareTo(response, childConstraint, parentMinIn, lessThan(), 0);
        compareValueConstraints(response, parentMaxEx, parentMinEx, parentMaxIn, childConstraint);
      }
    }
  }

  /**
   * With compareTo results of -1, 0 or 1, the rules work out as follows. maxExclusive must exceed
   * every other bound. maxInclusive must be at least minInclusive, above minExclusive and not
   * above maxExclusive. minExclusive must be below all the others. minInclusive must be below
   * maxExclusive, at most maxInclusive and above minExclusive.
   */
  private void compareValueConstraints(
      OperationResponse response,
      ValueConstraint constraintMaxEx,
      ValueConstraint constraintMinEx,
      ValueConstraint constraintMaxIn,
      ValueConstraint constraintMinIn) {

    if (constraintMaxEx.isPresent()) {
      compareTo(response, constraintMaxEx, constraintMaxIn, lessThan(), 1);
      compareTo(response, constraintMaxEx, constraintMinIn, lessThan(), 1);
      compareTo(response, constraintMaxEx, constraintMinEx, lessThan(), 1);
    }

    // e.g. maxInclusive 5 with minInclusive 10: here 5 compares as -1, below 0, so an error is
    // added, and the later minInclusive-against-maxInclusive check is skipped for this pair.
    if (constraintMaxIn.isPresent()) {
      compareTo(response, constraintMaxIn, constraintMaxEx, greaterThan(), 0);
      compareTo(response, constraintMaxIn, constraintMinEx, lessThan(), 1);
      compareTo(response, constraintMaxIn, constraintMinIn, lessThan(), 0);
    }

    if (constraintMinEx.isPresent()) {
      compareTo(response, constraintMinEx, constraintMaxEx, greaterThan(), -1);
      compareTo(response, constraintMinEx, constraintMaxIn, greaterThan(), -1);
      compareTo(response, constraintMinEx, constraintMinIn, greaterThan(), -1);
    }

    if (constraintMinIn.isPresent()) {
      compareTo(response, constraintMinIn, constraintMaxEx, greaterThan(), -1);
      compareTo(response, constraintMinIn, constraintMaxIn, greaterThan(), 0);
      compareTo(response, constraintMinIn, constraintMinEx, lessThan(), 1);
    }
  }

  /**
   * Reports when comparison.test(source vs target, relation) holds; e.g. lessThan with relation 1
   * means source <= target. Target presence is tested before compareTo so an absent bound is never
   * compared, and parent sources are skipped so only child bounds are blamed. Both sides record
   * the other's constraint name, which stops the reverse comparison from reporting the same pair
   * again. Conflicts with a parent bound use a message that also names the parent property.
   */
  private void compareTo(
      OperationResponse response,
      ValueConstraint source,
      ValueConstraint target,
      BiPredicate<Integer, Integer> comparison,
      int relation) {

    if (target.isPresent()
        && !source.isParent()
        && !target.isViolatedBy(source)
        && comparison.test(source.compareTo(target), relation)) {
      source.addViolator(target);
      target.addViolator(source);
      if (!target.isParent()) {
        response.addErrorMessage(
            "property.validation.minmax.conflict",
            source.getTargetName(),
            source.getName(),
            source.getRawValue(),
            target.getName(),
            target.getRawValue());
      } else {
        response.addErrorMessage(
            "property.validation.minmax.parent.conflict",
            source.getTargetName(),
            source.getName(),
            source.getRawValue(),
            target.getTargetName(),
            target.getName(),
            target.getRawValue());
      }
    }
  }

  /**
   * True when any one of the four bounds is set.
   */
  private boolean rangeDefinedForObject(PropertyShape prop) {
    return null != prop.getMaxExclusive()
        || null != prop.getMinExclusive()
        || null != prop.getMaxInclusive()
        || null != prop.getMinInclusive();
  }

  private BiPredicate<Integer, Integer> greaterThan() {
    return (source, target) -> source > target;
  }

  private BiPredicate<Integer, Integer> lessThan() {
    return (source, target) -> source < target;
  }

  /**
   * Null or empty value sets are ignored. Scalar values must convert to the scalar type, and a
   * single allowed value is also checked for spaces. Values of object properties must be IRIs or
   * prefixed names.
   */
  private void validateSetConstraints(PropertyShape prop, Shape shape, OperationResponse response) {
    List<Object> valuesInSet = prop.getValuesIn();
    if (null != valuesInSet && !valuesInSet.isEmpty()) {
      if (prop.isScalarType()) {
        if (valuesInSet.size() == 1) {
          valuesInSet.forEach(
              value -> {
                checkStringAmbiguities(prop, shape, response, value);
              });
        }
        valuesInSet.forEach(
            value -> {
              checkConversionErrors(prop, shape, response, value);
            });
      } else {
        valuesInSet.forEach(
            value -> {
              checkIriValid(prop, shape, response, value);
            });
      }
    }
  }

  /**
   * Gives at most one error per value. Non-strings fail outright, and strings containing "/" must
   * match the IRI pattern. Every other string, e.g. "ex:Thing" or a full IRI that matches, goes
   * through prefix expansion, and a failure there gives the prefix error.
   */
  private void checkIriValid(
      PropertyShape prop, Shape shape, OperationResponse response, Object value) {
    String errorTemplate = null;
    if (!(value instanceof String)) {
      errorTemplate = "property.validation.set.datatypes.object";
    } else if ((((String) value).contains("/")
        && !ValidationPatterns.IRI_PATTERN.matcher((CharSequence) value).matches())) {
      errorTemplate = "property.validation.set.datatypes.object.invalid.iri";
    } else {
      try {
        shape.getContainedIn().getContainedIn().getPrefixes().toIri((String) value);
      } catch (InvalidSchemaException ise) {
        errorTemplate = "property.validation.set.datatypes.object.invalid.pfx";
      }
    }
    if (null != errorTemplate) {
      response.addErrorMessage(
          errorTemplate, shape.getId(), prop.getName(), prop.getRange(), value);
    }
  }

  private void checkStringAmbiguities(
      PropertyShape prop, Shape shape, OperationResponse response, Object value) {
    // Warns only for a string-like scalar whose value contains a space; the message is formatted
    // here and added as one string.
    if (prop.getScalarType().treatedAsString()) {
      if (value instanceof String && ((String) value).contains(" ")) {
        response.addWarningMessage(
            ErrorMessages.get(
                "property.validation.set.format",
                shape.getId(),
                prop.getName(),
                prop.getRange(),
                value));
      }
    }
  }

  /**
   * Only the three listed exception types are reported as errors, with a date-specific template
   * for Date values; any other exception propagates.
   */
  private void checkConversionErrors(
      PropertyShape prop, Shape shape, OperationResponse response, Object value) {
    try {
      converter.convert(value, prop.getScalarType());
    } catch (ValueConversionException | IllegalArgumentException | ArithmeticException ex) {
      String errorTemplate = "property.validation.set.datatypes";
      if (value instanceof Date) {
        errorTemplate = "property.validation.set.datatypes.date";
      }
      response.addErrorMessage(
          errorTemplate,
          shape.getId(),
          prop.getName(),
          prop.getScalarType().getName(),
          value);
    }
  }

  /**
   * Holds one SHACL bound: its local name, raw value, scalar type and qualified "Shape.prop"
   * target name. It also holds its converted comparable value, which is null until convert or
   * convertSilent runs, and the names of constraints it has already conflicted with.
   */
  private class ValueConstraint implements Comparable {
    private final String name;
    private Comparable value;
    private Object rawValue;
    private Set<String> violatedBy = new HashSet<>();
    private final boolean parent;
    private final ScalarType scalar;
    private final String targetName;

    ValueConstraint(
        ShaclConstraint constraint, String targetName, Object rawValue, ScalarType scalar) {
      this(constraint, targetName, rawValue, scalar, false);
    }

    ValueConstraint(ShaclConstraint constraint, String targetName, Object rawValue, ScalarType scalar, boolean parent) {
      this.parent = parent;
      this.name = constraint.getLocalName();
      this.rawValue = rawValue;
      this.scalar = scalar;
      this.targetName = targetName;
    }

    /**
     * Only ValueConstraints can be compared. A parent operand is converted on demand, and if that
     * fails it takes this constraint's value, so it compares as 0 and rules that count equality as
     * a conflict still report it.
     */
    @Override
    public int compareTo(Object other) {
      if (!(other instanceof ValueConstraint)) {
        throw new IllegalArgumentException("Comparing ValueConstraint to raw value.");
      }

      if (((ValueConstraint) other).isParent()) {
        ((ValueConstraint) other).convertSilent(this);
      }

      return value.compareTo(((ValueConstraint) other).value);
    }

    /**
     * Equality follows compareTo, so it compares converted values and throws for
     * non-ValueConstraint arguments, while hashCode uses the raw fields.
     */
    @Override
    public boolean equals(Object other) {
      return 0 == this.compareTo(other);
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.targetName, this.scalar, this.name, this.rawValue);
    }

    /**
     * Absent bounds (null raw value) are skipped by every comparison.
     */
    public boolean isPresent() {
      return null != rawValue;
    }

    public Comparable getValue() {
      return this.value;
    }

    public String getName() {
      return this.name;
    }

    /**
     * Same conversion as convert but without the range test or any reporting. Non-string raw
     * values become BigDecimals from their text, and strings are read as calendar values in epoch
     * millis. Any failure copies the other constraint's value.
     */
    public void convertSilent(ValueConstraint other) {
      try {
        Literal literal = (Literal) converter.convert(this.rawValue, this.scalar);
        if (!(this.rawValue instanceof String)) {
          this.value = new BigDecimal(rawValue.toString());
        } else {
          this.value =
              new BigDecimal(literal.calendarValue().toGregorianCalendar().getTimeInMillis());
        }
      } catch (Exception conversionEx) {
        this.value = other.getValue();
      }
    }

    /**
     * The converter is called first, so malformed values fail here. Raw values that are not
     * strings, or any raw value when the range is a number type, are parsed as BigDecimal from
     * their text. Other strings are read as calendar literals and stored as epoch millis, e.g.
     * "2020-01-01" for a date range.
     */
    public void convert(String range, OperationResponse errorReport) {
      if (null != rawValue) {
        try {
          Literal literal = (Literal) converter.convert(rawValue, scalar);
          if ((NUMBER_DATATYPES.contains(range) || !(rawValue instanceof String))) {
            // A bound the converter typed as gYear on a non-year scalar is reported, yet its value
            // is still set from its text below.
            if (!"year".equals(scalar.getName()) && G_YEAR_DATATYPE.equals(literal.getDatatype().toString())) {
              errorReport.addErrorMessage("property.validation.minmax.dates.as.strings", targetName, scalar.getName(), this.getName(), rawValue, DATE_DATATYPES);
            }
            this.value = new BigDecimal(rawValue.toString());
          } else {
            this.value =
                new BigDecimal(literal.calendarValue().toGregorianCalendar().getTimeInMillis());
          }
        } catch (ValueConversionException | IllegalArgumentException | ArithmeticException ex) {
          // A failed conversion leaves value null and only records an error, and the caller stops
          // before comparing; a non-Literal result is rethrown as IllegalArgumentException.
          addDatatypeError(range, errorReport);
        } catch (ClassCastException cce) {
          throw new IllegalArgumentException("Error while trying to validate SOML value constraints. Value not comparable.", cce);
        }
      }
    }

    private void addDatatypeError(String range, OperationResponse errorReport) {
      // Date objects get the dates-as-strings message listing the date datatypes; other values get
      // the generic datatype message with the property range.
      if (rawValue instanceof Date) {
        errorReport.addErrorMessage(
            "property.validation.minmax.dates.as.strings",
            targetName,
            scalar.getName(),
            this.getName(),
            rawValue,
            DATE_DATATYPES);
      } else {
        errorReport.addErrorMessage(
            "property.validation.minmax.datatypes",
            targetName,
            range,
            this.getName(),
            rawValue);
      }
    }

    public Object getRawValue() {
      return this.rawValue;
    }

    public void addViolator(ValueConstraint other) {
        // Recorded by constraint name only; compareTo checks the target's set for the source's
        // name before comparing.
        this.violatedBy.add(other.getName());
    }

    public boolean isViolatedBy(ValueConstraint other) {
      return this.violatedBy.contains(other.getName());
    }

    public boolean isParent() {
      return this.parent;
    }

    public String getTargetName() {
      return this.targetName;
    }
  }
}
