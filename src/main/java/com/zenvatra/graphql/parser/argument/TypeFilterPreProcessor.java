/*
 * Rewrites the "_if<Type>" keys of a filter map, in place, into ordinary type conditions. Each
 * such entry becomes a map requiring "type" to be IN the expected shape's types, or its subtypes'
 * types when the shape is abstract. That map is ANDed with the entry's own filter unless the
 * filter is an empty map, and is tagged with the shape under "%typeOverride%". The "_if" keys are
 * then removed and the new maps folded back into the same filter map.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TypeFilterPreProcessor implements ExpressionPreProcessor {
  private static final String TYPE_FILTER = "_if";

  @Override
  public void preProcess(Map<String, Object> filters, Shape parentType) {
    SomlSchema schema = parentType.getContainedIn().getContainedIn();
    List<Object> typeFilters =
        filters.entrySet().stream()
            .filter(entry -> is_ifType(entry.getKey()))
            .map(toTypeFilterExpression(schema))
            .collect(Collectors.toList());

    // With no "_if" keys the map is left exactly as it was.
    if (typeFilters.isEmpty()) {
      return;
    }

    // Removal comes only after every entry was converted, since the stream above still reads these
    // keys.
    filters.keySet().removeIf(TypeFilterPreProcessor::is_ifType);

    mergeChanges(filters, typeFilters);
  }

  private void mergeChanges(Map<String, Object> filters, List<Object> typeFilters) {
    // An existing "OR" is moved under a new "AND" beside the type filter, so the new condition
    // narrows it instead of becoming one more alternative; several type filters form their own
    // nested "OR" there.
    if (filters.containsKey("OR")) {
      Map<String, Object> currentOr = Collections.singletonMap("OR", filters.remove("OR"));
      if (typeFilters.size() == 1) {
        filters.put("AND", Arrays.asList(currentOr, typeFilters.get(0)));
      } else {
        filters.put("AND", Arrays.asList(currentOr, Collections.singletonMap("OR", typeFilters)));
      }
    } else if (typeFilters.size() == 1) {
      @SuppressWarnings("unchecked")
      Map<String, Object> subFilter = (Map<String, Object>) typeFilters.get(0);
      // Example: {"name": "x", "_ifPerson": {}} becomes {"name": "x", "type": {"IN": [...]},
      // "%typeOverride%": shape}; a key already present is combined through mergeValues instead of
      // being overwritten.
      subFilter.forEach((key, value) -> filters.merge(key, value, mergeValues()));
    } else {
      filters.put("OR", typeFilters);
    }
  }

  /**
   * Combines two values under the same key. Maps merge recursively and collections are extended in
   * place. A scalar joined with a collection is added to a copy of that collection. Two scalars
   * become a new two-element list.
   */
  private static BiFunction<Object, Object, Object> mergeValues() {
    return (currentValue, newValue) -> {
      if (currentValue instanceof Map && newValue instanceof Map) {
        ((Map<String, Object>) newValue)
            .forEach(
                (key, value) -> ((Map<String, Object>) currentValue).merge(key, value, mergeValues()));
      } else if (currentValue instanceof Collection) {
        if (newValue instanceof Collection) {
          ((Collection<Object>) currentValue).addAll(((Collection<Object>) newValue));
        } else {
          ((Collection<Object>) currentValue).add(newValue);
        }
      } else {
        if (newValue instanceof Collection) {
          // Example: current "a" with new ["b", "c"] gives ["b", "c", "a"], leaving the new list
          // itself unchanged.
          List<Object> merged = new ArrayList<>((Collection<Object>) newValue);
          merged.add(currentValue);
          return merged;
        }
        List<Object> objects = new ArrayList<>();
        objects.add(currentValue);
        objects.add(newValue);
        return objects;
      }
      // The map and collection cases changed currentValue in place, so it is returned for
      // Map.merge to keep.
      return currentValue;
    };
  }

  private static Function<Map.Entry<String, Object>, Map<String, Object>> toTypeFilterExpression(
      SomlSchema schema) {
    return entry -> {
      Prefixes prefixes = schema.getPrefixes();
      // Every "_if" in the key is dropped, so "_ifPerson" gives "Person", which is then turned
      // into a short IRI to look up the shape.
      String type = entry.getKey().replace(TYPE_FILTER, "");
      Shape expectedType = schema.getObjects().get(prefixes.nameToShortIri(type));
      Map<String, Object> inTypes = new LinkedHashMap<>();
      inTypes.put("IN", getSubTypes(expectedType));
      Map<String, Object> typenameFilter = new LinkedHashMap<>();
      typenameFilter.put("type", inTypes);
      Map<String, Object> typedFilter = new LinkedHashMap<>();
      // An empty map means any object of this type, so only the type condition is kept.
      if (entry.getValue() instanceof Map && ((Map) entry.getValue()).isEmpty()) {
        typedFilter.putAll(typenameFilter);
      } else {
        typedFilter.put("AND", Arrays.asList(typenameFilter, entry.getValue()));
      }

      // Remember the expected type of this filter
      typedFilter.put("%typeOverride%", expectedType);
      return typedFilter;
    };
  }

  private static List<String> getSubTypes(Shape nestedShape) {
    List<String> types;
    // An abstract shape's IN list is built from the type lists of its subtypes; a concrete shape
    // contributes only its own types.
    if (nestedShape.isAbstract()) {
      types =
          nestedShape.getSubTypes().stream()
              .flatMap(shape -> shape.getTypeAsList().stream())
              .collect(Collectors.toList());
    } else {
      types = nestedShape.getTypeAsList();
    }
    return types;
  }

  /**
   * Any key beginning with "_if" matches, whatever follows it.
   */
  private static boolean is_ifType(String key) {
    return key.startsWith(TYPE_FILTER);
  }
}
