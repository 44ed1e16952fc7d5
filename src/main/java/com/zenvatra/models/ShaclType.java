package com.zenvatra.models;

/**
 * The type of a SHACL shape, printed as "a &lt;name&gt; ;".
 */
public enum ShaclType {
  NODE_SHAPE("sh:NodeShape");

  private final String name;

  ShaclType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
