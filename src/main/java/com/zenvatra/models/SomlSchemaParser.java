/*
 * Turns SOML YAML text into a SomlSchema combined with the bundled base schema, and reads or
 * rewrites a schema's top-level id as plain text. parse maps the input, loads and expands
 * baseSchema.yaml, then merges in two rounds: prefixes and objects, then the schema extensions;
 * then special prefixes, types, properties and config, then the extensions again. Each merge folds
 * the user's part into the base instance and stores that instance back on the user schema. getId
 * and setId work on the raw string through ID_PATTERN, without parsing YAML.
 */
package com.zenvatra.models;

import com.zenvatra.models.extensions.Extensions;
import com.zenvatra.models.yaml.YamlParseException;
import com.zenvatra.models.yaml.YamlToSomlObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SomlSchemaParser {

    /**
     * Supplies the schema extensions run by applySchemaExtensions; each parser builds its own.
     */
    private Extensions extensions = new Extensions();

    /**
     * Matches an unindented id line, per line because of MULTILINE, with optional quotes and an
     * optional trailing comment; group 1 is the value, which cannot contain whitespace. For
     * example id: "abc" # note captures abc.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^id:\\s*?[\"']?([\\S]*?)['\"]?(?:\\s*#(?:.*))*?$", Pattern.MULTILINE);

    public SomlSchemaParser() {
    }

    /**
     * The base schema is read fresh and expanded on every call, so its parts are non-null defaults
     * before the user's parts are merged into them; the user schema itself is not expanded here.
     */
    public SomlSchema parse(String schema) {
        SomlSchema somlSchema = parseSchema(schema);
        SomlSchema baseSchema = getBaseSchema();
        baseSchema.expandSchema();
        appendBaseSchemaPrefixes(somlSchema, baseSchema);
        // Extensions run after prefixes and objects are merged and again after the rest, each time
        // only those whose canHandle accepts the schema in its current state.
        applySchemaExtensions(somlSchema);
        appendBaseSchema(somlSchema, baseSchema);
        applySchemaExtensions(somlSchema);
        return somlSchema;
    }

    private static SomlSchema parseSchema(String schema) {
        try {
            return YamlToSomlObjectMapper.getProcessor().read(schema.trim());
        } catch (YamlParseException yamlExc) {
            throw new InvalidSchemaException(yamlExc.getMessage(), yamlExc);
        }
    }

    private void applySchemaExtensions(SomlSchema somlSchema) {
        extensions.getSchemaExtensions().stream()
                .filter(extension -> extension.canHandle(somlSchema))
                .forEach(schemaExtension -> schemaExtension.process(somlSchema));
    }

    public static String getId(String schema) {
        // An id line with an empty or blank value yields null, because trimToNull maps such
        // captures to null.
        return StringUtils.trimToNull(getIdInternal(schema));
    }

    /**
     * With no id line the id goes after the first --- marker, or in front of the text if there is
     * none; an existing line is replaced whole, so setId("x", ...) turns id: old # note into id:
     * x.
     */
    public static String setId(String id, String schema) {
        if (getIdInternal(schema) == null) {
            if (schema.contains("---")) {
                return schema.replaceFirst("---", "---\nid: " + id);
            }
            return "id: " + id + "\n" + schema;
        }
        return ID_PATTERN.matcher(schema).replaceFirst("id: " + id);
    }

    private static String getIdInternal(String schema) {
        Matcher matcher = ID_PATTERN.matcher(schema);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private void appendBaseSchemaPrefixes(SomlSchema somlSchema, SomlSchema baseSchema) {

        //get base schema prefixes
        Prefixes basePrefixes = baseSchema.getPrefixes();
        // Drops the base entries for the vocab and shape prefix names when the user names a
        // different prefix or isIriOverridden holds, then clears base tracking so the base entries
        // are not reported as tracked input.
        filterSpecialPfxIfOverridden(basePrefixes, somlSchema);
        basePrefixes.clearTrackedInformation();

        if (somlSchema.getPrefixes() != null) {
            basePrefixes.merge(somlSchema.getPrefixes());
        }
        somlSchema.setPrefixes(basePrefixes);


        // merge the declared objects into the base schema objects
        Shapes baseObjects = baseSchema.getObjects();
        baseObjects.clearTrackedInformation();
        if (somlSchema.getObjects() != null) {
            baseObjects.merge(somlSchema.getObjects());
        }

        somlSchema.setObjects(baseObjects);
    }

    private void filterSpecialPfxIfOverridden(Prefixes basePrefixes, SomlSchema newSchema) {

        SpecialPrefixes specialPrefixes = newSchema.getSpecialPrefixes();

        if (specialPrefixes == null) return;


        basePrefixes.getVocabPrefix().ifPresent(
                baseVocabPrefix -> {
                    Optional<String> newSchemaVocabPrefix = specialPrefixes.getVocabPrefix();
                    if ((newSchemaVocabPrefix.isPresent() && !(baseVocabPrefix.equals(newSchemaVocabPrefix.get())))
                            || isIriOverridden(basePrefixes, specialPrefixes)) {
                        basePrefixes.remove(baseVocabPrefix);
                    }
                }
        );

        basePrefixes.getShapePrefix().ifPresent(
                baseShapePfx -> {
                    Optional<String> newSchemaShapePfx = specialPrefixes.getShapePrefix();
                    if ((newSchemaShapePfx.isPresent() && !(baseShapePfx.equals(newSchemaShapePfx.get())))
                            || isIriOverridden(basePrefixes, specialPrefixes)) {
                        basePrefixes.remove(baseShapePfx);
                    }
                }
        );

    }

    /**
     * True only when the user sets a vocab_iri that differs from the value of
     * basePrefixes.getVocabPrefix(); an absent vocab_iri gives false.
     */
    private boolean isIriOverridden(Prefixes basePrefixes, SpecialPrefixes specialPrefixes) {
        return specialPrefixes.getVocabIri()
                .filter(newVocabIri -> !newVocabIri.equals(basePrefixes.getVocabPrefix().orElse(null)))
                .isPresent();
    }

    private void appendBaseSchema(SomlSchema somlSchema, SomlSchema baseSchema) {

        // Clearing first means that, for special prefixes, only the keys merge copies from the
        // user schema are tracked; merge uses putAll, so user values replace base values under the
        // same key.
        baseSchema.clearTrackedInformation();

        //merge special prefixes
        SpecialPrefixes specialPrefixes = baseSchema.getSpecialPrefixes();
        if (somlSchema.getSpecialPrefixes() != null) {
            specialPrefixes.merge(somlSchema.getSpecialPrefixes());
        }
        somlSchema.setSpecialPrefixes(specialPrefixes);


        //add types to instance schema
        ScalarTypes baseScalars = baseSchema.getTypes();
        if (somlSchema.getTypes() != null) {
            baseScalars.merge(somlSchema.getTypes());
        }
        somlSchema.setTypes(baseScalars);

        //add base properties to properties
        Properties baseProperties = baseSchema.getProperties();
        if (baseProperties != null) {
            if (somlSchema.getProperties() != null) {
                baseProperties.merge(somlSchema.getProperties());
            }
            somlSchema.setProperties(baseProperties);
        }

        Configs baseConfig = baseSchema.getConfig();
        if (somlSchema.getConfig() != null) {
            baseConfig.merge(somlSchema.getConfig());
        }
        somlSchema.setConfig(baseConfig);
    }


    /**
     * Reads baseSchema.yaml as UTF-8 without expanding it. A missing resource fails with
     * NullPointerException from requireNonNull, while an IOException from reading or closing
     * becomes InvalidSchemaException with the base.model.not.found message.
     */
    public SomlSchema getBaseSchema() {
        try (Reader reader = new InputStreamReader(getBaseSchemaInputStream(), StandardCharsets.UTF_8)) {
            return YamlToSomlObjectMapper.getProcessor().read(reader);
        } catch (YamlParseException yamlExc) {
            throw new InvalidSchemaException(yamlExc.getMessage(), yamlExc);
        } catch (IOException ioExc) {
            throw new InvalidSchemaException(ErrorMessages.get("base.model.not.found"), ioExc);
        }
    }

    private InputStream getBaseSchemaInputStream() {
        return Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("baseSchema.yaml"));
    }
}
