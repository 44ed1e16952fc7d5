/*
 * Holds a SHACL schema as an ordered list of target nodes plus the two prefix sets used when
 * writing it out as Turtle. Nodes are looked up by target shape id with one leading underscore
 * dropped, the same change ShaclConstraintViolation applies to its semantic objects. The two
 * Boolean settings may stay null, and only isOperatingInCluster supplies a fallback.
 */
package com.zenvatra.models;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.ArrayList;
import java.util.List;

public class ShaclSchema {
  private final String id;
  private final String label;
  private Prefixes prefixes;
  private SpecialPrefixes specialPrefixes;
  private List<ShaclTargetNode> shaclTargetNodes = new ArrayList<>();
  private Boolean enabledAtTransactionLevel;
  private Boolean operatingInCluster;

  /**
   * Shared static instance with id and label "empty"; its prefixes start unset, so toTurtle on it
   * needs them assigned first.
   */
  public static final ShaclSchema EMPTY_SHACL_SCHEMA = new ShaclSchema("empty", "empty");

  public ShaclSchema(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public Prefixes getPrefixes() {
    return prefixes;
  }

  public void setPrefixes(Prefixes prefixes) {
    this.prefixes = prefixes;
  }

  public SpecialPrefixes getSpecialPrefixes() {
    return specialPrefixes;
  }

  public void setSpecialPrefixes(SpecialPrefixes specialPrefixes) {
    this.specialPrefixes = specialPrefixes;
  }

  public List<ShaclTargetNode> getShaclTargetNodes() {
    return shaclTargetNodes;
  }

  /**
   * Reference nodes are skipped and the first match in list order wins; no match raises
   * IllegalArgumentException rather than returning null.
   */
  public ShaclTargetNode getShaclTargetNode(String name) {
    final String normalizedName = dropLeadingUnderscore(name);
    return shaclTargetNodes.stream().filter(shn -> shn.getTargetShape().getId().equals(normalizedName) && !shn.isReferenceNode())
                           .findFirst()
                           .orElseThrow(() -> new IllegalArgumentException("Empty mapping of SOML object to SHACL!"));
  }

  /**
   * The given list is stored as the same object, so addShaclNode afterwards appends to the
   * caller's list.
   */
  public void setShaclTargetNodes(List<ShaclTargetNode> shaclTargetNodes) {
    this.shaclTargetNodes = shaclTargetNodes;
  }

  public void addShaclNode(ShaclTargetNode shaclTargetNode) {
    this.shaclTargetNodes.add(shaclTargetNode);
  }

  /**
   * Output order is special prefixes, then the regular prefixes followed by a newline, then each
   * node in list order; both prefix objects must be set.
   */
  public String toTurtle() {
    StringBuilder builder = new StringBuilder();
    builder.append(specialPrefixes.toTurtle());
    builder.append(prefixes.toTurtle()).append("\n");
    for (ShaclTargetNode node : this.shaclTargetNodes) {
      builder.append(node.toTurtle());
    }
    return builder.toString();
  }

  /**
   * Drops exactly one underscore: "_Person" becomes "Person" and "__Person" becomes "_Person"; a
   * null name throws NullPointerException.
   */
  public static String dropLeadingUnderscore(String name) {
    if (name.startsWith("_")) {
      return name.substring(1);
    }
    return name;
  }

  public Boolean isEnabledAtTransactionLevel() {
    return enabledAtTransactionLevel;
  }

  public void setEnabledAtTransactionLevel(Boolean enabledAtTransactionLevel) {
    this.enabledAtTransactionLevel = enabledAtTransactionLevel;
  }

  public void setOperatingInCluster(Boolean operatingInCluster) {
    this.operatingInCluster = operatingInCluster;
  }

  /**
   * Unlike isEnabledAtTransactionLevel, which may return null, this passes Boolean.TRUE to
   * ObjectsUtil.getOrDefault as the fallback for an unset field.
   */
  public Boolean isOperatingInCluster() {
    return ObjectsUtil.getOrDefault(operatingInCluster, Boolean.TRUE);
  }
}
