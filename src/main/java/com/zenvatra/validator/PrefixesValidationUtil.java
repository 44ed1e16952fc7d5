package com.zenvatra.validator;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Package private util class that collect various data from schema to check which prefixes are
 * actually used.
 */
class PrefixesValidationUtil {

  /**
   * Collect a list of namespaces, this list covers namespaces used by type property, property
   * shape properties and object shape names.
   */
  static Set<String> collectUsedNamespaces(SomlSchema schema) {
    // Prefixes are gathered from object names, property keys, their RDF props and type values.
    Set<String> usedNamespaces = new HashSet<>();
    collectNamespaces(schema.getObjects().keySet(), usedNamespaces);
    collectNamespaces(allFromProperties(schema), usedNamespaces);
    collectNamespaces(allShapesTypes(schema), usedNamespaces);
    return usedNamespaces;
  }

  /**
   * Keeps the part before the first ':', so "foaf:name" adds "foaf". Blank or null values and
   * values with no ':' add nothing.
   */
  private static void collectNamespaces(Collection<String> from, Set<String> usedPrefixes) {
    for (String value : from) {
      if (StringUtils.isNotBlank(value)) {
        String[] parts = value.split(":", 2);
        if (parts.length > 1) {
          usedPrefixes.add(parts[0]);
        }
      }
    }
  }

  /**
   * Both the property key and its RDF prop are included, since either one may carry a prefix.
   */
  private static Set<String> allFromProperties(SomlSchema schema) {
    return schema.getObjects().values().stream()
        .map(Shape::getAllProperties)
        .flatMap(prop -> Stream.concat(
            prop.values().stream()
                .map(PropertyShape::getRdfProp),
            prop.keySet().stream()
        ))
        .collect(Collectors.toSet());
  }

  private static Set<String> allShapesTypes(SomlSchema schema) {
    return schema.getObjects().values().stream()
        .map(Shape::getTypeAsList)
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
  }
}
