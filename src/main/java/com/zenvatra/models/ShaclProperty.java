package com.zenvatra.models;

import com.zenvatra.models.shacl.ConstraintContext;
import com.zenvatra.models.shacl.Path;
import com.zenvatra.models.shacl.ShaclConstraint;
import com.zenvatra.models.shacl.ShaclNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A SHACL property shape of a target node. It adds itself to the node when created.
 */
public class ShaclProperty {

  private final ShaclTargetNode containedIn;
  private final PropertyShape targetProp;
  private Path path;
  private final List<ShaclNode> constraints = new ArrayList<>();

  /**
   * @param targetProp the SOML property, or null for a property shape with no SOML property
   */
  public ShaclProperty(ShaclTargetNode containedIn, PropertyShape targetProp) {
    this.containedIn = containedIn;
    this.targetProp = targetProp;
    containedIn.addPropertyShape(this);
  }

  public ShaclTargetNode getContainedIn() {
    return containedIn;
  }

  public PropertyShape getTargetProp() {
    return targetProp;
  }

  public Path getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = new Path(path);
  }

  /**
   * Builds the constraint node at once, because callers reuse and change the context afterwards. A
   * builder that gives no node adds nothing. A property shape holds one node per constraint: the
   * value of a constraint added again goes to the node already there through addValues (e.g. the
   * datatypes of a union type).
   */
  public void addConstraint(ShaclConstraint constraint, ConstraintContext context) {
    ShaclNode node = constraint.getBuilder().apply(context);
    if (node == null) {
      return;
    }
    ShaclNode existing = getConstraint(node.getName());
    if (existing != null) {
      existing.addValues(node.getValue());
    } else {
      constraints.add(node);
    }
  }

  /**
   * The live list of constraint nodes.
   */
  public List<ShaclNode> getConstraints() {
    return constraints;
  }

  /**
   * The first constraint node with the given local name, or null.
   */
  public ShaclNode getConstraint(String localName) {
    return constraints.stream().filter(node -> node.getName().equals(localName)).findFirst().orElse(null);
  }

  /**
   * Gives the property shape with no closing ";" or ".", which the target node adds.
   */
  public String toTurtle() {
    StringBuilder builder = new StringBuilder("\tsh:property [ ");
    if (path != null) {
      builder.append(path.toTurtle());
    }
    constraints.forEach(node -> builder.append(node.toTurtle()));
    return builder.append("]").toString();
  }
}
