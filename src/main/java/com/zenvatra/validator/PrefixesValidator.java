/*
 * Validates the schema's prefix map. It warns about prefixes equal to IANA URI scheme names. It
 * reports errors for malformed prefixes or IRIs, prefixes differing only in first-letter case, and
 * an IRI bound to two or more used prefixes. It also reports a changed internal prefix IRI and a
 * prefix that clashes with the vocab prefix. One pass over the tracked prefixes fills two lookup
 * maps, which the ambiguity check reads afterwards, so that check must follow the loop.
 */
package com.zenvatra.validator;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.soaas.common.validation.ValidationPatterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PrefixesValidator implements SchemaValidator {

  /**
   * Prefixes with these names are warned about rather than rejected.
   */
  private static final List<String> IANA_SCHEMAS =  Stream.of("http",
                                                                "https",
                                                                "mailto",
                                                                "urn",
                                                                "geo",
                                                                "tel",
                                                                "ssh",
                                                                "ftp",
                                                                "git").collect(Collectors.toList());

  /**
   * Fixed prefix-to-IRI pairs; a schema may declare these prefixes only with exactly these IRIs.
   */
  private static final Map<String, String> INTERNAL_PREFIXES  = new LinkedHashMap<>();
  static {
    INTERNAL_PREFIXES.put("res", "http://www.zenvatra.com/semantic-object/result/");
    INTERNAL_PREFIXES.put("so", "http://www.zenvatra.com/semantic-object/");
  }

  @Override
  public OperationResponse validate(SomlSchema schema) {
    OperationResponse response = new OperationResponse();
    Prefixes prefixes = schema.getPrefixes();

    // Looks at every key, tracked or not.
    checkForIanaRegisteredPrefixes(response, prefixes);
    // Keyed by uncapitalized prefix, each value listing the prefixes that share that key.
    Map<String, List<String>> ambiguousNamespace = new HashMap<>(prefixes.size());
    // Keyed by IRI, each value listing the prefixes bound to it.
    Map<String, List<String>> ambiguousIris = new HashMap<>(prefixes.size());

    for (Map.Entry<String, String> entry : prefixes.entrySet()) {
      String namespace = entry.getKey();
      // Untracked prefixes are left out of the syntax and ambiguity checks.
      if(!prefixes.isTracked(namespace)) {
        continue;
      }
      validateNamespaces(response, ambiguousNamespace, namespace);
      validateIris(response, ambiguousIris, namespace, entry.getValue());
    }

    checkForAmbiguousPrefixDefinitions(response, ambiguousNamespace, ambiguousIris, schema);

    validateInternalPrefixes(response, prefixes);

    validateVocabPrefix(response, schema);

    return response;
  }

  private void checkForIanaRegisteredPrefixes(OperationResponse operationResponse, Prefixes prefixes) {
    IANA_SCHEMAS.stream()
          .filter(prefixes::containsKey)
          .forEach(ianaScheme -> operationResponse.addWarningMessage("ianaRegistered.prefix", ianaScheme));
  }

  private void validateNamespaces(OperationResponse operationResponse,
                                  Map<String, List<String>> ambiguousNamespace,
                                  String namespace) {
    if (!ValidationPatterns.PREFIX_PATTERN.matcher(namespace).matches()) {
      operationResponse.addErrorMessage("invalid.prefix", namespace);
    } else {
      // For example "Ex" and "ex" both land under "ex", and that two-element list later yields
      // ambiguous.prefix.
      ambiguousNamespace.computeIfAbsent(StringUtils.uncapitalize(namespace), key -> new ArrayList<>(2))
                        .add(namespace);
    }
  }

  private void validateIris(OperationResponse operationResponse,
                            Map<String, List<String>> ambiguousIris,
                            String namespace,
                            String iri) {
    if(!ValidationPatterns.IRI_PATTERN.matcher(iri).matches()) {
      operationResponse.addErrorMessage("invalid.prefix.iri", namespace, iri);
    } else {
      ambiguousIris.computeIfAbsent(iri, key -> new ArrayList<>(2)).add(namespace);
    }
  }

  private void checkForAmbiguousPrefixDefinitions(OperationResponse operationResponse,
                                                  Map<String, List<String>> ambiguousNamespaces,
                                                  Map<String, List<String>> ambiguousIris,
                                                  SomlSchema schema) {
    // Case-only collisions are reported whether or not the prefixes are used.
    ambiguousNamespaces.values().stream()
        .filter(values -> values.size() > 1)
        .forEach(values -> operationResponse.addErrorMessage("ambiguous.prefix", values));

    // Passed in empty, so areUsed collects the used namespaces from the schema on each call.
    Set<String> usedNamespces = Collections.emptySet();
    ambiguousIris.entrySet().stream()
        .filter(entry -> entry.getValue().size() > 1)
        .filter(entry -> areUsed(schema, usedNamespces, entry.getValue()))
        .forEach(entry -> operationResponse.addErrorMessage("duplicated.prefix.iri",
                                                            entry.getKey(),
                                                            entry.getValue()));
  }

  /**
   * True when at least two of the prefixes sharing an IRI occur as namespaces in object names,
   * property keys, RDF properties or type values. Example: if "a" and "b" share an IRI and only
   * "a" is used, the intersection has size 1 and nothing is reported.
   */
  private boolean areUsed(SomlSchema schema, Set<String> usedNamespces, List<String> namespces) {
    if (usedNamespces.isEmpty()) {
      usedNamespces = PrefixesValidationUtil.collectUsedNamespaces(schema);
    }
    // Copied so that retainAll leaves the passed set unchanged.
    Set<String> copy = new HashSet<>(usedNamespces);
    copy.retainAll(namespces);
    return copy.size() > 1;
  }

  private void validateInternalPrefixes(OperationResponse operationResponse, Prefixes prefixes) {
    INTERNAL_PREFIXES.forEach((prefix, namespace) -> {
        // An absent internal prefix is accepted; only a declaration with a different IRI is
        // reported.
        if (prefixes.containsKey(prefix) && !namespace.equals(prefixes.get(prefix))) {
          operationResponse.addErrorMessage("forbid.internal.prefix.change", prefix, prefixes.get(prefix));
        }
    });
  }


  private void validateVocabPrefix(OperationResponse operationResponse, SomlSchema schema) {
    Prefixes prefixes = schema.getPrefixes();
    Map<String, String> prefixesCopy = new HashMap<>(prefixes);
    String vocabPrefix =  prefixes.getVocabPrefix().orElse("");
    String vocabIri = schema.getSpecialPrefixes().getVocabIri().orElse("");
    // The two-argument remove drops the vocab entry only when it maps to the vocab IRI. Otherwise
    // the entry stays, matches itself below and is reported.
    prefixesCopy.remove(vocabPrefix, vocabIri);

    // Compares uncapitalized forms, so "Voc" clashes with vocab prefix "voc"; the message lists
    // the uncapitalized key alongside the vocab prefix.
    prefixesCopy.keySet().stream()
        .map(StringUtils::uncapitalize)
        .filter(StringUtils.uncapitalize(vocabPrefix)::equals)
        .findFirst()
        .ifPresent(prefix -> operationResponse.addErrorMessage(
            "ambiguous.prefix",
            Arrays.asList(prefix, vocabPrefix)));
  }
}
