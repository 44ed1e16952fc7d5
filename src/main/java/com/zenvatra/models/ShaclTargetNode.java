/*
 * Builds the Turtle text of one SHACL node shape generated from a Shape that belongs to a
 * ShaclSchema. setShapeTypes turns the parent and subclass shapes into a tree of container nodes
 * that discriminates by type. Property shapes are attached through setProperties or
 * addPropertyShape, and both throw on a reference node. toTurtle writes, in order, the shape name
 * and type, the rsx:targetShape discriminator, an optional regex pattern with its flags, and the
 * property shapes; each step picks ";" or "." depending on what is printed after it. shapeTypes
 * must be set before toTurtle, or printTypeDiscriminator throws InvalidSchemaException.
 */
package com.zenvatra.models;

import com.zenvatra.models.shacl.And;
import com.zenvatra.models.shacl.HasValue;
import com.zenvatra.models.shacl.NodeChain;
import com.zenvatra.models.shacl.Or;
import com.zenvatra.models.shacl.Path;
import com.zenvatra.models.shacl.Pattern;
import com.zenvatra.models.shacl.PatternFlags;
import com.zenvatra.models.shacl.Property;
import com.zenvatra.models.shacl.ShaclConstraint;
import com.zenvatra.models.shacl.ShaclContainerNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ShaclTargetNode {

  private final Shape targetShape;
  private final ShaclSchema containedIn;
  private final ShaclType type;
  /**
   * When true, the printed name gets a "Ref" suffix, no pattern is written, and both property
   * setters throw.
   */
  private final boolean referenceNode;
  /**
   * Stays null until one of the setShapeTypes overloads runs.
   */
  private ShaclContainerNode shapeTypes;
  private List<ShaclProperty> properties = new ArrayList<>();

  public ShaclTargetNode(Shape targetShape, ShaclType type, ShaclSchema containedIn) {
    this(targetShape, type, containedIn, false);
  }

  public ShaclTargetNode(Shape targetShape, ShaclType type, ShaclSchema containedIn, boolean ref) {
    this.targetShape = targetShape;
    this.type = type;
    this.containedIn = containedIn;
    this.referenceNode = ref;
  }

  public ShaclContainerNode getShapeTypes() {
    return shapeTypes;
  }

  public void setShapeTypes(ShaclContainerNode shapeTypes) {
    this.shapeTypes = shapeTypes;
  }

  /**
   * Mutates the caller's parentClasses list. It drops system shapes, then any other parent with
   * the same typeProp as the target, then the target itself if a subclass shares its typeProp.
   * Example: parents [P, target], where P has another typeProp, and subclasses [S1, S2] give
   * And(chain P, chain target, Or(chain S1, chain S2)). If S1 shared target's typeProp, the target
   * chain would be left out.
   */
  public void setShapeTypes(List<Shape> parentClasses, Collection<Shape> subClasses) {
    parentClasses.removeIf(shape -> Shapes.SYSTEM_SHAPES.contains(shape.getId()));
    parentClasses.removeIf(shape -> !shape.getId().equals(targetShape.getId())
                                    && shape.getTypeProp().equals(targetShape.getTypeProp()));
    parentClasses.removeIf(shape -> shape.getId().equals(targetShape.getId())
                                    && subClasses.stream().anyMatch(
                                        subClass -> subClass.getTypeProp().equals(targetShape.getTypeProp())));

    // If both lists end up empty, the result is an And with no nodes. The Property branch also
    // makes printTypeDiscriminator write "a sh:Shape" rather than "a sh:NodeShape".
    if (parentClasses.size() == 1 && subClasses.isEmpty()) {
      // A single parent without subclasses is matched by a plain property shape
      this.shapeTypes = buildSingleObjectTypeChain(parentClasses.get(0), new Property());
    } else {
      And conjunction = new And();
      parentClasses.forEach(shape -> buildSingleObjectTypeChain(shape, conjunction));
      if (!subClasses.isEmpty()) {
        Or disjunction = new Or();
        subClasses.forEach(shape -> buildSingleObjectTypeChain(shape, disjunction));
        conjunction.appendToNodes(disjunction);
      }
      this.shapeTypes = conjunction;
    }
  }

  /**
   * The parameter shadows the field, so the path and fallback id come from the shape passed in.
   * The container given is returned, so in the single-parent case it is the Property itself.
   */
  private ShaclContainerNode buildSingleObjectTypeChain(Shape targetShape,
      ShaclContainerNode container) {
    ShaclContainerNode subContainer = new NodeChain();
    Path path = new Path(targetShape.getTypeProp());
    subContainer.appendToNodes(path);
    List<String> targetTypes = targetShape.getTypeAsList();

    // With no declared type, the shape's own id as a short IRI is matched. One type gives a single
    // hasValue, and several are wrapped in an Or of hasValues.
    if (targetTypes.isEmpty()) {
      subContainer.appendToNodes(new HasValue(containedIn.getPrefixes().toShortIri(targetShape.getId())));
    } else if (targetTypes.size() == 1) {
      subContainer.appendToNodes(new HasValue(targetTypes.get(0)));
    } else {
      Or or = new Or();
      targetTypes.forEach(singleType -> or.appendToNodes(new HasValue(singleType)));
      subContainer.appendToNodes(or);
    }
    container.appendToNodes(subContainer);

    return container;
  }

  public List<ShaclProperty> getProperties() {
    return properties;
  }

  /**
   * Returns the first property whose target property name matches, and throws when none does.
   * Example: getProperty("name") on a shape whose name is "title" looks for the property "title".
   */
  public ShaclProperty getProperty(String name) {
    // the "name" property resolves to the property configured as the shape's name
    String propId;
    if ("name".equals(name)) {
      propId = targetShape.getName();
    } else {
      propId = name;
    }

    return properties.stream()
        .filter(shaclProp -> shaclProp.getTargetProp().getName().equals(propId))
        .findFirst()
        .orElseThrow(
            () -> new IllegalArgumentException("Empty mapping of SOML prop to SHACL!")
        );
  }

  /**
   * The given list is stored as is, so later changes made to it show up in the output.
   */
  public void setProperties(List<ShaclProperty> properties) {
    if (referenceNode) {
      throw new IllegalArgumentException("Cannot add properties to a reference node!");
    }

    this.properties = properties;
  }

  public Shape getTargetShape() {
    return this.targetShape;
  }

  public ShaclSchema getContainedIn() {
    return this.containedIn;
  }

  public String getTypeName() {
    return this.type.name();
  }

  public ShaclType getType() {
    return this.type;
  }

  public void addPropertyShape(ShaclProperty shaclProperty) {
    if (referenceNode) {
      throw new IllegalArgumentException("Cannot add properties to a reference node!");
    }

    this.properties.add(shaclProperty);
  }

  public Pattern getPattern() {
    if (null != this.targetShape.getRegex()) {
      return new Pattern(ShaclConstraint.toTurtleString(this.targetShape.getRegex()));
    }
    return null;
  }

  /**
   * Flags are only produced together with a regex; flags without a regex yield null.
   */
  public PatternFlags getPatternFlags() {
    if (null != this.targetShape.getRegex() && null != this.targetShape.getRegexFlags()) {
      return new PatternFlags(ShaclConstraint.toTurtleString(this.targetShape.getRegexFlags()));
    }
    return null;
  }

  public boolean isReferenceNode() {
    return referenceNode;
  }

  /**
   * The order of the print steps matters, because each one chooses its terminator based on the
   * parts printed after it.
   */
  String toTurtle() {
    StringBuilder builder = new StringBuilder();
    printNameAndType(builder);

    printTypeDiscriminator(builder);
    printPattern(builder);

    printProperties(builder);
    builder.append("\n");

    return builder.toString();
  }

  /**
   * Example: an abstract reference shape with short name "Person" prints "_PersonRef". The prefix
   * is the shape prefix, else the vocab prefix, else an empty string.
   */
  private void printNameAndType(StringBuilder builder) {
    String shapeName = containedIn.getPrefixes().nameToShortIri(targetShape.getId());
    if (targetShape.isAbstract()) {
      shapeName = "_" + shapeName;
    }
    if (referenceNode) {
      shapeName += "Ref";
    }
    builder.append(containedIn.getSpecialPrefixes().getShapePrefix()
            .orElse(containedIn.getSpecialPrefixes().getVocabPrefix().orElse("")))
        .append(":").append(shapeName).append("\n");
    builder.append("\t").append("a ").append(this.type.getName()).append(" ;\n");
  }

  private void printTypeDiscriminator(StringBuilder builder) {
    if (null != this.shapeTypes) {
      builder.append("\trsx:targetShape [ ");
      if (this.shapeTypes instanceof Property) {
        builder.append("a sh:Shape ; ");
      } else {
        builder.append("a sh:NodeShape ; ");
      }
      builder.append(this.shapeTypes.toTurtle()).append(" ];\n");
      // A reference node prints neither a pattern nor properties, so it ends the statement here,
      // as does a node that has neither.
      if (referenceNode || (null == this.getPattern() && properties.isEmpty())) {
        builder.append(".\n");
      } else {
        builder.append(";\n");
      }
    } else {
      throw new InvalidSchemaException(
          "The SHACL for shape " + this.targetShape.getId() + " must have a type!");
    }
  }

  private void printPattern(StringBuilder builder) {
    if (!referenceNode && null != this.getPattern()) {
      builder.append("\t").append(this.getPattern().toTurtle()).append("\n");
      if (null != this.getPatternFlags()) {
        builder.append("\t").append(this.getPatternFlags().toTurtle()).append("\n");
      }
      // Each line already ends with ";", so only the statement's end is added when no property
      // line follows.
      if (properties.isEmpty()) {
        builder.append(".\n");
      }
    }
  }

  /**
   * Properties are separated by " ;\n" and the last one closes with " .\n". An empty list prints
   * nothing.
   */
  private void printProperties(StringBuilder builder) {
    Iterator<ShaclProperty> it = properties.iterator();
    while (it.hasNext()) {
      ShaclProperty property = it.next();
      builder.append(property.toTurtle());

      if (it.hasNext()) {
        builder.append(" ;\n");
      } else {
        builder.append(" .\n");
      }
    }
  }
}
