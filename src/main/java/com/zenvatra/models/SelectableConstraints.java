/*
 * Holds two insertion-ordered sets of Constraint values, fragment constraints and type
 * constraints, which callers fill through the add methods or by changing the returned sets
 * directly. isEmpty is true only while both sets are empty, and deepCopy builds a fresh holder
 * with new sets.
 */
package com.zenvatra.models;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds constraints on an element. Two types of constraints exist: fragment and type constraints.
 */
public class SelectableConstraints {
  private final Set<Constraint> fragmentConstraints;
  private final Set<Constraint> typeConstraints;

  public SelectableConstraints() {
    fragmentConstraints = new LinkedHashSet<>();
    typeConstraints = new LinkedHashSet<>();
  }

  public boolean hasFragmentConstraints() {
    return !fragmentConstraints.isEmpty();
  }

  public boolean hasTypeConstraints() {
    return !typeConstraints.isEmpty();
  }

  public boolean isEmpty() {
    return !hasFragmentConstraints() && !hasTypeConstraints();
  }

  /**
   * Returns the live set, so changes made through it affect this holder.
   */
  public Set<Constraint> getFragmentConstraints() {
    return fragmentConstraints;
  }

  public Set<Constraint> getTypeConstraints() {
    return typeConstraints;
  }

  public void addFragmentConstraints(Set<Constraint> fragmentConstraints) {
    this.fragmentConstraints.addAll(fragmentConstraints);
  }

  public void addTypeConstraints(Collection<Constraint> typeConstraints) {
    this.typeConstraints.addAll(typeConstraints);
  }

  /**
   * The sets are new, but the Constraint elements are the same objects as in this holder.
   */
  public SelectableConstraints deepCopy() {
    SelectableConstraints copy = new SelectableConstraints();
    copy.addFragmentConstraints(this.getFragmentConstraints());
    copy.addTypeConstraints(this.getTypeConstraints());
    return copy;
  }
}
