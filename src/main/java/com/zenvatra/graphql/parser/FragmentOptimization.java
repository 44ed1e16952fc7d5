package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

/** Fragments, selections are analyzed to optimize the query */
@Order(200)
class FragmentOptimization implements OperationPostProcessor {

  private final SomlSchema somlSchema;

  FragmentOptimization(SomlSchema somlSchema) {
    this.somlSchema = somlSchema;
  }

  @Override
  public void postProcess(Operation operation) {
    // Only operations whose type is an object in the schema are optimized.
    if (!somlSchema.getObjects().containsKey(operation.getType())) {
      return;
    }

    processSelectionsTree(operation);
  }

  /**
   * Duplicates are merged first, then fragment fields covered by direct fields are removed, then
   * children are processed.
   */
  private void processSelectionsTree(Selectable selectable) {

    if (!selectable.isComplexType()) {
      return;
    }

    processDuplicateSelections(selectable);
    processSelectionAndFragment(selectable, selectable);

    for (Selectable selection : selectable.getSelections()) {
      processSelectionsTree(selection);
    }
  }

  /** Duplicate fields are merged in one field */
  private void processDuplicateSelections(Selectable selection) {
    Map<String, List<Selectable>> selectionsMap =
        selection.getSelections().stream()
            .collect(
                Collectors.groupingBy(
                    selectableClassifier(selection),
                    LinkedHashMap::new,
                    Collectors.mapping(Function.identity(), Collectors.toList())));

    // Rebuilt in the order each response name first appeared.
    selection.getSelections().clear();

    selectionsMap.forEach(
        (key, list) -> {
          // Fragment keys end in "inFrag", so fragment fields are never merged. Even if two random
          // suffixes collide, the fields are still re-added unchanged.
          if (key.endsWith("inFrag") || list.size() < 2) {
            selection.getSelections().addAll(list);
          } else {
            selection.getSelections().add(mergeInOne(list));
          }
        });
  }

  /**
   * Groups fields by response name; fields from fragments get a unique key so they are not
   * merged
   */
  private Function<Selectable, String> selectableClassifier(Selectable selection) {
    return selectable ->
        !isInFragment(selectable, selection.getType())
            ? selectable.getResponseName()
            : String.join(
                "_",
                selectable.getResponseName(),
                RandomStringUtils.randomAlphanumeric(5),
                "inFrag");
  }

  /** Fields in list are merged */
  private Selectable mergeInOne(List<Selectable> listValue) {

    Iterator<Selectable> iterator = listValue.iterator();
    // Never empty, because groupingBy creates no empty groups.
    Selectable selectable = iterator.next();

    while (iterator.hasNext()) {
      selectable = merge(selectable, iterator.next());
    }

    return selectable;
  }

  /** Merges fields in one */
  private Selectable merge(Selectable first, Selectable second) {

    if (!first.isComplexType() || !(first instanceof Selection)) {
      // Scalars and non-Selection entries keep the first occurrence and drop the rest.
      return first;
    }

    // Copied so the first selection is not mutated.
    Selection newSelection = ((Selection) first).deepCopy();

    processDuplicateSelections(newSelection);
    newSelection.getSelections().clear();

    // Keeps the first's children, then appends the second's unequal ones. Nested duplicates are
    // merged when recursion reaches this selection.
    Set<Selection> mergedSelections = new LinkedHashSet<>();

    mergedSelections.addAll(first.getSelections());
    mergedSelections.addAll(second.getSelections());

    newSelection.getSelections().addAll(mergedSelections);

    return newSelection;
  }

  /** Removes fragment fields that are already covered by the selection */
  private void processSelectionAndFragment(Selectable selection, Selectable fragment) {
    // process optimizations for fragment sub selections
    List<Selectable> fragmentSelections =
        fragment.getSelections().stream()
            .filter(selectable -> isInFragment(selectable, selection.getType()))
            .collect(Collectors.toList());
    if (fragmentSelections.isEmpty()) {
      // Returning here also skips the __typename append below.
      return;
    }
    // toMap throws on duplicate response names among direct fields.
    Map<String, Selectable> nonFragmentSelections =
        selection.getSelections().stream()
            .filter(selectable -> !isInFragment(selectable, selection.getType()))
            .collect(Collectors.toMap(Selectable::getResponseName, Function.identity()));
    boolean addTypenameSelection = false;
    for (Selectable fragmentSelection : fragmentSelections) {
      Selectable match = nonFragmentSelections.get(fragmentSelection.getResponseName());
      // A null match, with no direct field of that name, is never covered.
      if (processEqualSubSelections(match, fragmentSelection)) {
        // selection has same or superset of subselections of fragment declaration
        // the fragment declaration can be removed
        fragment.getSelections().remove(fragmentSelection);
        // check for __typename if match is complex
        if (match.isComplexType() && (match instanceof Selection)) {
          if (isTypenameNotPresent(match)) {
            appendTypenameSelection(match);
          }
        }
        // update flag to add type name
        addTypenameSelection = true;
      }
    }

    // append __typename to selection if it is not a range check or if changed by optimization
    if (selection instanceof Selection
        && (!selection.isRangeCheck() || addTypenameSelection)
        && isTypenameNotPresent(selection)) {
      appendTypenameSelection(selection);
    }
  }

  private boolean isInFragment(Selectable selection, String parentType) {
    String definedIn = selection.getDefinedInType().getId();
    // A field is in a fragment when declared on a type other than the parent or one of its
    // superclasses. For parent Human, a field defined on Character, which Human extends, is
    // direct; one defined on Droid is in a fragment.
    return !parentType.equals(definedIn) && !isSubClassOf(parentType, definedIn);
  }

  private boolean isSubClassOf(String child, String parent) {
    // Tries the short IRI first, then the raw name; if neither is found, a NullPointerException
    // follows.
    String childType = somlSchema.getPrefixes().nameToShortIri(child);
    Shape shape = somlSchema.getObjects().get(childType);
    if (shape == null) {
      shape = somlSchema.getObjects().get(child);
    }
    return shape.isSubClassOf(parent);
  }

  private boolean isTypenameNotPresent(Selectable match) {
    return match.getSelections().stream().noneMatch(isTypename());
  }

  private Predicate<Selectable> isTypename() {
    return selectable -> selectable.getName().equals("__typename");
  }

  /** Typename is appended to selection */
  private void appendTypenameSelection(Selectable parent) {
    Selection selection = new Selection();
    selection.setName("__typename");
    selection.setType("String");
    selection.setRequestedByUser(false);
    String parentTypeIri = somlSchema.getPrefixes().nameToShortIri(parent.getType());
    // Null when the parent type has no schema object under its short IRI.
    selection.setDefinedInType(somlSchema.getObjects().get(parentTypeIri));
    selection.setDefinedIn(parent.getType());
    selection.setCollection(false);
    selection.setSelections(new ArrayList<>(0));
    selection.setParent(parent);
    parent.getSelections().add(selection);
  }

  /**
   * True when the base field covers the fragment field: equal arguments and either a scalar or
   * every sub-field covered. Covered sub-fields are removed from the fragment even when this
   * returns false.
   */
  private boolean processEqualSubSelections(
      Selectable baseSelectable, Selectable fragmentSelection) {
    if (baseSelectable == null || fragmentSelection == null) {
      return false;
    }

    if (!baseSelectable.getArguments().equals(fragmentSelection.getArguments())) {
      return false;
    }

    if (!baseSelectable.isComplexType()) {
      return true;
    }

    processSelectionAndFragment(baseSelectable, fragmentSelection);
    if (fragmentSelection.getSelections().isEmpty()) {
      return true;
    }

    Map<String, Selectable> selectableMap =
        baseSelectable.getSelections().stream()
            .filter(selectable -> !isInFragment(selectable, fragmentSelection.getType()))
            .collect(Collectors.toMap(Selectable::getResponseName, Function.identity()));
    // Iterates a copy because covered entries are removed from the original.
    for (Selectable fromFragment : new ArrayList<Selectable>(fragmentSelection.getSelections())) {
      Selectable match = selectableMap.get(fromFragment.getResponseName());
      if (processEqualSubSelections(match, fromFragment)) {
        fragmentSelection.getSelections().remove(fromFragment);
      }
    }

    return fragmentSelection.getSelections().isEmpty();
  }
}
