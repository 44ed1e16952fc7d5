/*
 * Checks naming rules across a SOML schema and collects every problem as an error in one
 * OperationResponse. Global property names are checked first. Each tracked, non-synthetic object
 * with a valid hierarchy then has its own name checked. Each tracked property of that object is
 * checked after its object. Property checks cover case, allowed characters, undefined prefixes,
 * underscore-joined prefixes and reserved words. Object checks cover case, characters, prefixes,
 * reserved names and clashes with scalar type names.
 */
package com.zenvatra.validator;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.Properties;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;
import com.zenvatra.soaas.common.validation.ValidationPatterns;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates schema names
 */
public class NamesValidator implements SchemaValidator {

  /**
   * Placeholder shown in messages as the vocab prefix when the schema's prefixes define none.
   */
  private static final String VOCAB_PFX_PROP = "vocab_prefix";

  /**
   * Property names reported as reserved; they are also exempt from the vocab-collation duplicate
   * check, so "voc:id" next to "id" is not reported.
   */
  private static final Set<String> RESERVED_WORDS = Stream.of("__typename",
      "id",
      "name",
      "type",
      "value",
      "lang",
      "Object",
      "Literal",
      "Nameable").collect(Collectors.toSet());

  /**
   * Object names rejected outright; both also appear in RESERVED_WORDS.
   */
  private static final Set<String> RESERVED_OBJECT_NAMES = Stream.of("Literal", "Nameable")
    .collect(Collectors.toSet());

  @Override
  public OperationResponse validate(SomlSchema somlSchema) {
    Prefixes prefixes = somlSchema.getPrefixes();
    // Defaults to an empty string, which no prefix extracted in validateVocabCollation can equal,
    // because that prefix is at least one character long.
    String vocabPrefix = somlSchema.getSpecialPrefixes().getVocabPrefix().orElse("");

    OperationResponse operationResponse = new OperationResponse();

    /* Global section */
    for (String propName : somlSchema.getProperties().keySet()) {
      // Global properties get an empty path, so their messages name no owning object.
      validatePropertyName("", propName, operationResponse, prefixes);
      validateVocabCollation("", propName, operationResponse, somlSchema.getProperties().keySet(),
              vocabPrefix);
    }
    Shapes objects = somlSchema.getObjects();
    for(Shape object : objects.values()) {
      String objName = object.getId();
      // Untracked, hierarchy-invalid and synthetic objects are skipped entirely, together with all
      // of their properties.
      if(!objects.isTracked(objName)
              || object.isHierarchyInvalid()
              || object.isSynthetic()) {
        continue;
      }
      validateObjectName(objName, operationResponse, prefixes);
      validateVocabCollation("", objName, operationResponse, objects.keySet(), vocabPrefix);
      checkForScalarDuplication(objName, operationResponse, prefixes, somlSchema.getTypes());

      /* validation in the context of object shapes */
      Properties props = object.getProps();
      for (PropertyShape propertyShape : props.values()) {
        String propName = propertyShape.getName();
        if(!props.isTracked(propName)) {
          continue;
        }
        // Path text names the owning object, for example " of Person" for the properties of
        // Person.
        String path = " of " + objName;
        validatePropertyName(path, propName, operationResponse, prefixes);
        // Duplicates are sought only among this object's own property keys, not among the global
        // ones.
        validateVocabCollation(path, propName, operationResponse,
                object.getProps().keySet(), vocabPrefix);
        checkForReservedWords(objName, propName, operationResponse, prefixes);
      }
    }

    return operationResponse;
  }

  /**
   * Reports a name of the form vocabPrefix:x when x is also defined unprefixed in the same key
   * set. Example: with vocab prefix "voc" and keys {"voc:label","label"}, "voc:label" is reported.
   * With keys {"voc:id","id"} nothing is reported, because "id" is reserved. Names with another
   * prefix or with no prefix are ignored.
   */
  private void validateVocabCollation(String path, String name,
                                      OperationResponse response,
                                      Set<String> extantKeys,
                                      String vocabPrefix) {
    int colonIdx = name.indexOf(':');
    // Requiring a positive index also skips names that start with a colon.
    if(colonIdx > 0) {
      String pseudoPrefix = name.substring(0, colonIdx);
      if(!pseudoPrefix.equals(vocabPrefix)) {
        return;
      }
      String unPrefixedName = name.substring(colonIdx + 1);

      if(extantKeys.contains(unPrefixedName) && !RESERVED_WORDS.contains(unPrefixedName)) {
        response.addErrorMessage("name.should.not.be.defined.twice", name, path, unPrefixedName);
      }
    }
  }

  /**
   * Requires the first character of the local part to be lowercase; the local part is what follows
   * the first colon, or the whole name when there is no colon. Only then are the
   * underscore-prefix, pattern and undefined-prefix checks run. For example "ex:Foo" fails on "F".
   */
  private static void validatePropertyName(String path, String name, OperationResponse response,
      Prefixes prefixes) {
    int nameIdx = name.indexOf(':');
    // With no colon, nameIdx is -1, so nameIdx + 1 is 0 and the name's first character is tested.
    if (!Character.isLowerCase(name.charAt(nameIdx + 1))) {
      response.addErrorMessage("property.name.should.use.cameCase",
          name, path);
    } else {
      reportIfStartsWithKnownPrefix(path, name, response, prefixes, nameIdx);
      // Uses find rather than matches, so the pattern need only match part of the name; group 1 is
      // the prefix, and null means the name is unprefixed.
      Matcher matcher = ValidationPatterns.PROPERTY_NAME_PATTERN.matcher(name);
      if (matcher.find()) {
        String prefix = matcher.group(1);
        if (prefix != null && !prefixes.containsKey(prefix)) {
          response.addErrorMessage("property.name.should.not.use.undefined.prefix",
              name, path, prefix);
        }
      } else {
        response.addErrorMessage("property.name.contains.not.allowed.chars",
            name, path);
      }
    }
  }

  /**
   * Flags a name that has no colon but that prefixes still resolves as prefixed. The message
   * suggests the colon form made by replacing the first underscore, so "ex_label" becomes
   * "ex:label".
   */
  private static void reportIfStartsWithKnownPrefix(String path, String name,
      OperationResponse response, Prefixes prefixes, int nameIdx) {
    Prefixes.PrefixInfo prefixInfo = prefixes.resolvePrefixInfo(name);
    if (nameIdx == -1 && prefixInfo.isPrefixed()) {
      response.addErrorMessage("property.name.should.not.use.prefix.underscore",
          name, path, prefixInfo.getPrefix(), name.replaceFirst("_", ":"),
          prefixes.getVocabPrefix().orElse(VOCAB_PFX_PROP));
    }
  }

  private static void validateObjectName(String name, OperationResponse response,
      Prefixes prefixes) {
    // Unlike property names, object names must match the whole pattern.
    Matcher matcher = ValidationPatterns.OBJECT_NAME_PATTERN.matcher(name);
    if (matcher.matches()) {
      String prefix = matcher.group(1);
      if (prefix != null && !prefixes.containsKey(prefix)) {
        response.addErrorMessage("object.name.should.not.use.undefined.prefix",
            name, prefix);
      }
    } else if (Character.isLowerCase(prefixes.resolvePrefixInfo(name).getValue().charAt(0))) {
      // Reached when the pattern fails and the value resolved by prefixes starts lowercase; every
      // other mismatch falls to the not-allowed-chars error.
      response.addErrorMessage("object.name.should.be.uppercased", name);
    } else {
      response.addErrorMessage("object.name.contains.not.allowed.chars", name);
    }

    // Runs whatever the pattern result was, so one name can draw both a pattern error and this
    // one.
    if (RESERVED_OBJECT_NAMES.contains(name)) {
      response.addErrorMessage("object.name.should.not.use.reserved.word",
              name, prefixes.getVocabPrefix().orElse(VOCAB_PFX_PROP), name);
    }
  }

  /**
   * Properties of an object whose own name is reserved are exempt from this check.
   */
  private void checkForReservedWords(String objName, String name, OperationResponse operationResponse,
      Prefixes prefixes) {
    if (RESERVED_WORDS.contains(objName)) {
      return;
    }
    if (RESERVED_WORDS.contains(name)) {
      operationResponse.addErrorMessage("property.name.should.not.be.reserved.word",
          name, objName, prefixes.getVocabPrefix().orElse(VOCAB_PFX_PROP));
    }
  }

  /**
   * Checks the object name as given and with its first letter lowercased, so an object "String"
   * clashes with a scalar type "string".
   */
  private void checkForScalarDuplication(String objName, OperationResponse operationResponse,
      Prefixes prefixes, ScalarTypes scalarTypes) {
    if (scalarTypes.containsKey(objName) || scalarTypes.containsKey(StringUtils.uncapitalize(objName))) {
      operationResponse.addErrorMessage("object.name.should.not.use.defined.scalar.name",
              objName, prefixes.getVocabPrefix().orElse(VOCAB_PFX_PROP), objName);
    }
  }

}
