/*
 * An in-memory triple store that nests values under subject and then predicate, using
 * insertion-ordered maps and sets throughout. add creates the nested containers on first use, and
 * remove deletes emptied predicate and subject entries, so isEmpty reports whether any triple is
 * left. getTriples treats each null argument as a wildcard and picks one of four walks: a direct
 * lookup, a scan of one subject's predicates, a scan of every subject for one predicate, or a full
 * scan that tests each value. A ValueReader is stored and exposed through a getter and setter.
 */
package com.zenvatra.soaas.common.rdf;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class SimpleRdfData implements RdfData {

  /**
   * Maps subject to predicate to values; the values are LinkedHashSets, so adding an equal object
   * again has no effect and iteration follows insertion order.
   */
  private Map<String, Map<String, Collection<Object>>> data = new LinkedHashMap<>();
  private ValueReader valueReader = SimpleValueReader.INSTANCE;

  @Override
  public void add(String subject, String predicate, Object object) {
    Objects.requireNonNull(subject,"Subject cannot be null");
    Objects.requireNonNull(predicate, "Predicate cannot be null");
    Objects.requireNonNull(object, "Object cannot be null");
    // computeIfAbsent creates the inner map and set only the first time a subject or predicate is
    // seen.
    Map<String, Collection<Object>> subjectMapping = data.computeIfAbsent(subject,
            subj -> new LinkedHashMap<>());
    Collection<Object> objects = subjectMapping.computeIfAbsent(predicate,
            pred -> new LinkedHashSet<>());
    objects.add(object);
  }

  @Override
  public boolean remove(String subject, String predicate, Object object) {
    Objects.requireNonNull(subject,"Subject cannot be null");
    Objects.requireNonNull(predicate, "Predicate cannot be null");
    Objects.requireNonNull(object, "Object cannot be null");
    // An absent subject or predicate yields an empty list, so this branch returns false without
    // changing any stored value.
    Collection<Object> objects = get(subject, predicate);
    if (objects.isEmpty()) {
      removeSubjectAndPredicateIfNeeded(subject, predicate);
      return false;
    } else {
      boolean removed = objects.remove(object);
      // Example: with only (s, p, o) stored, remove(s, p, o) empties the set, the helper drops p
      // and then s, and isEmpty becomes true.
      if (objects.isEmpty()) {
        removeSubjectAndPredicateIfNeeded(subject, predicate);
      }
      return removed;
    }

  }

  /**
   * Try removing the subject and predicate keys if their respective mappings are empty.
   */
  private void removeSubjectAndPredicateIfNeeded(String subject, String predicate) {
    // An absent subject yields the empty map, so data.remove is then a no-op.
    Map<String, Collection<Object>> subjectMapping = get(subject);
    if (subjectMapping.isEmpty()) {
      // If mapping is already empty, remove the subject and return
      data.remove(subject);
    } else {
      // If not empty also remove predicate. There might be not including the supplied object
      // but it's empty now so it can be removed
      subjectMapping.remove(predicate);
      // If the predicate -> objects mapping is also empty after removing the current predicate we
      // can also remove the subject mapping from the data
      if (subjectMapping.isEmpty()) {
        data.remove(subject);
      }
    }
  }

  @Override
  public Map<String, Collection<Object>> get(String subject) {
    // Returns the stored inner map itself rather than a copy, so changes made through it reach the
    // store; an absent subject gives the immutable empty map.
    return data.getOrDefault(subject, Collections.emptyMap());
  }

  @Override
  public Collection<Object> get(String subject, String predicate) {
    return data.getOrDefault(subject, Collections.emptyMap())
            .getOrDefault(predicate, Collections.emptyList());
  }

  @Override
  public boolean isEmpty() {
    return data.isEmpty();
  }

  @Override
  public void setValueReader(ValueReader valueReader) {
    this.valueReader = valueReader;
  }

  @Override
  public ValueReader getValueReader() {
    return valueReader;
  }

  @Override
  public Collection<Triple> getTriples(String subject, String predicate, Object object) {
    // With all three arguments null, every triple is returned.
    if (subject == null && predicate == null && object == null) {
      return returnAll();
    }
    // Results keep the order in which the walk reaches them.
    Set<Triple> resultTriples = new LinkedHashSet<>();
    if (subject != null) {
      if (predicate != null) {
        filterByKnownPredicate(resultTriples, subject, predicate, object);
      } else {
        // Example: with s holding p1 -> {o} and p2 -> {o, x}, getTriples("s", null, "o") yields
        // (s, p1, o) then (s, p2, o).
        filterByAnyPredicate(resultTriples, subject, object);
      }
    } else if (predicate != null) {
      filterByPredicate(resultTriples, predicate, object);
    } else {
      // Only the object is known, so every stored triple is scanned and kept when its value equals
      // it.
      filterByObject(resultTriples, object);
    }
    return resultTriples;
  }

  @Override
  public void forEach(Consumer<Triple> tripleConsumer) {
    // Visits every triple in subject, predicate and value insertion order, without collecting them
    // first.
    filterByObjectTest(tripleConsumer, val -> true);
  }

  private Set<Triple> returnAll() {
    Set<Triple> resultTriples = new LinkedHashSet<>();
    filterByObjectTest(resultTriples::add, val -> true);
    return resultTriples;
  }

  private void filterByKnownPredicate(Set<Triple> resultTriples, String subject, String predicate,
                                      Object object) {
    Collection<Object> objects = get(subject, predicate);
    if (object != null) {
      if (matchObjectValue(object, objects)) {
        // The triple carries the query object, which equals the stored value by the set's contains
        // test.
        resultTriples.add(new Triple(subject, predicate, object));
      }
    } else {
      objects.forEach(
              val -> resultTriples.add(new Triple(subject, predicate, val)));
    }
  }

  private void filterByAnyPredicate(Set<Triple> resultTriples, String subject, Object object) {
    if (object != null) {
      for (Map.Entry<String, Collection<Object>> entry: get(subject).entrySet()) {
        String pred = entry.getKey();
        if (matchObjectValue(object, entry.getValue())) {
          resultTriples.add(new Triple(subject, pred, object));
        }
      }
    } else {
      for (Map.Entry<String, Collection<Object>> entry: get(subject).entrySet()) {
        String pred = entry.getKey();
        appendValues(resultTriples, pred, subject, entry.getValue());
      }
    }
  }

  private void filterByObject(Set<Triple> resultTriples, Object object) {
    filterByObjectTest(resultTriples::add, valueComparator(object));
  }

  /**
   * Shared by forEach, returnAll and filterByObject; the test decides which values are passed to
   * the consumer.
   */
  private void filterByObjectTest(Consumer<Triple> resultTriples,
                                  Predicate<Object> objectTest) {
    for (Map.Entry<String, Map<String, Collection<Object>>> perSubject: data.entrySet()) {
      String subj = perSubject.getKey();
      for (Map.Entry<String, Collection<Object>> perPredicate: perSubject.getValue().entrySet()) {
        String pred = perPredicate.getKey();
        for (Object val : perPredicate.getValue()) {
          if (objectTest.test(val)) {
            resultTriples.accept(new Triple(subj, pred, val));
          }
        }
      }
    }
  }

  private void filterByPredicate(Set<Triple> resultTriples, String predicate, Object object) {
    for (Map.Entry<String, Map<String, Collection<Object>>> entry: data.entrySet()) {
      String subject = entry.getKey();
      // A subject lacking this predicate contributes an empty list, so it adds nothing.
      Collection<Object> values = entry.getValue()
              .getOrDefault(predicate, Collections.emptyList());
      if (object != null) {
        if (matchObjectValue(object, values)) {
          resultTriples.add(new Triple(subject, predicate, object));
        }
      } else {
        appendValues(resultTriples, predicate, subject, values);
      }
    }
  }

  private static void appendValues(Set<Triple> resultTriples, String predicate, String subject,
                                   Collection<Object> values) {
    for (Object value: values) {
      resultTriples.add(new Triple(subject, predicate, value));
    }
  }

  private boolean matchObjectValue(Object object, Collection<Object> objects) {
    // Matching depends on the object's equals and, for the stored LinkedHashSet, its hashCode.
    return objects.contains(object);
  }

  private Predicate<Object> valueComparator(Object object) {
    // A null query matches only null values; otherwise matching uses the query object's equals.
    return (other -> {
      if (object == null && other == null) {
        return true;
      } else if (object != null) {
        return object.equals(other);
      } else {
        // object is null and other is not null
        return false;
      }
    });

  }
}
