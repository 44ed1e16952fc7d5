/*
 * Describes one SHACL constraint failure and renders it as a message through ErrorMessages. The
 * constructor adjusts the offending value and semantic object and builds a map from constraint
 * kinds to message keys. parseTargetValue may then fill in the expected value from a ShaclSchema
 * before toString is called; without that step or setTarget, the target argument in the message
 * stays null.
 */
package com.zenvatra.models;

import com.zenvatra.models.shacl.ShaclConstraint;

import java.util.EnumMap;
import java.util.Map;

public class ShaclConstraintViolation {

  private Object target;
  private Object actual;
  private Object semanticObject;
  private String property;
  private ShaclConstraint constraint;
  private String node; // the id of the SOML node in the GraphQL schema
  private Map<ShaclConstraint, String> errorMessagesMap;

  public ShaclConstraintViolation(ShaclConstraint constraint, String node, Object semanticObj, String property, Object actual) {

    // For length constraints the value is rewritten with its length, so actual "abc" becomes
    // "\"abc\" of length 3" and the message shows both.
    if (constraint.isLengthConstraint()) {
      int length = actual.toString().length();
      this.actual = String.format("\"%s\" of length %s", actual, length);
    } else {
      this.actual = actual;
    }
    // String semantic objects lose one leading underscore, the same change
    // ShaclSchema.getShaclTargetNode applies to names it looks up.
    if (semanticObj instanceof String) {
      this.semanticObject = ShaclSchema.dropLeadingUnderscore((String) semanticObj);
    } else {
      this.semanticObject = semanticObj;
    }
    this.property = property;
    this.constraint = constraint;
    this.node = node;

    // Constraints not listed here fall back in toString to the default object or property message
    // key.
    errorMessagesMap = new EnumMap<>(ShaclConstraint.class);
    errorMessagesMap.put(ShaclConstraint.MIN_COUNT, "shacl.violation.cardinality");
    errorMessagesMap.put(ShaclConstraint.MAX_COUNT, "shacl.violation.cardinality");
    errorMessagesMap.put(ShaclConstraint.UNIQUE_LANG, "shacl.violation.lang.unique");
    errorMessagesMap.put(ShaclConstraint.MAX_EXCLUSIVE, "shacl.violation.max.exclusive");
    errorMessagesMap.put(ShaclConstraint.MAX_INCLUSIVE, "shacl.violation.max.inclusive");
    errorMessagesMap.put(ShaclConstraint.MIN_EXCLUSIVE, "shacl.violation.min.exclusive");
    errorMessagesMap.put(ShaclConstraint.MIN_INCLUSIVE, "shacl.violation.min.inclusive");
    errorMessagesMap.put(ShaclConstraint.MAX_LENGTH, "shacl.violation.length");
    errorMessagesMap.put(ShaclConstraint.MIN_LENGTH, "shacl.violation.length");
    errorMessagesMap.put(ShaclConstraint.IN, "shacl.violation.value.set.exclusive");
    errorMessagesMap.put(ShaclConstraint.HAS_VALUE_IN, "shacl.violation.value.set.inclusive");
  }

  /**
   * Returns true for any semantic object that is not a String, null included.
   */
  public boolean needsParsing() {
    return !(this.semanticObject instanceof String);
  }

  /**
   * Parses the target value for the constraints that are not constant but can be derived from the SHACL schema.
   *
   * @param shacl - the SHACL schema
   */
  public void parseTargetValue(ShaclSchema shacl) {
    // The lookup runs only when the semantic object is a String; getShaclTargetNode throws
    // IllegalArgumentException if no non-reference node matches it.
    if (!needsParsing()) {
      ShaclTargetNode shaclTarget = shacl.getShaclTargetNode((String) this.semanticObject);
      if (null != this.property) {
        ShaclProperty prop = shaclTarget.getProperty(this.property);
        // With a property, the target is the value of the constraint with the same local name on
        // that property; without one, it is the value of the node's pattern.
        this.target = prop.getConstraint(this.constraint.getLocalName()).getValue();
      } else {
        this.target = shaclTarget.getPattern().getValue();
      }
    }
  }

  public void setSemanticObject(String semanticObject) {
    this.semanticObject = ShaclSchema.dropLeadingUnderscore(semanticObject);
  }

  public Object getSemanticObject() {
    return semanticObject;
  }

  @Override
  public String toString() {
    // Object-level messages leave out the property, so the arguments after semanticObject sit one
    // position earlier than in property-level messages.
    if (null == this.property) {
      String errorTemplate = errorMessagesMap.getOrDefault(this.getConstraint(), "shacl.violation.obj.default");
      return ErrorMessages.get(errorTemplate, constraint.getLocalName(), node, semanticObject, target, actual);
    }
    String errorTemplate = errorMessagesMap.getOrDefault(this.getConstraint(), "shacl.violation.prop.default");
    return ErrorMessages.get(errorTemplate, constraint.getLocalName(), node, semanticObject, property, target, actual);
  }

  public ShaclConstraint getConstraint() {
    return constraint;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  public String getNode() {
    return node;
  }

  /**
   * Never true against itself or when this violation's semantic object is not a String; getNode
   * must not be null on this side.
   */
  public boolean hasDuplicatesForNode(ShaclConstraintViolation other) {
    return this != other && !this.needsParsing() && this.getNode().equals(other.getNode());
  }
}
