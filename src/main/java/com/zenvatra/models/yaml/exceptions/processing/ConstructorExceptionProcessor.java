/*
 * Turns SnakeYAML ConstructorException instances into user-facing messages. It tests the
 * exception's problem text against known phrases in a fixed order and pulls the offending name,
 * value or tag out with lookaround regexes. process picks one handler per case. The handlers and
 * the nested TagResolver pass the extracted text, plus a location from YamlExceptionParsingUtil,
 * to the keyed get lookup. When no case matches, or a handler yields null, the raw exception
 * message is logged and returned instead.
 */
package com.zenvatra.models.yaml.exceptions.processing;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Role;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.constructor.ConstructorException;
import org.yaml.snakeyaml.nodes.Tag;

import static com.zenvatra.models.ErrorMessages.get;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.extractInfo;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.failedToProcess;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getContextLocation;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getLocation;
import static com.zenvatra.soaas.common.ObjectsUtil.getOrDefaultGet;
import static java.util.regex.Pattern.compile;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;

public class ConstructorExceptionProcessor implements YamlExceptionProcessor<ConstructorException> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConstructorExceptionProcessor.class);
    /**
     * Lookbehind and lookahead keep only the text between the two phrases, so "Unable to find
     * property 'foo' on class: X" gives "'foo'". The greedy group runs to the last " on class" on
     * that line, since dot does not cross line breaks.
     */
    private static final Pattern PROPERTY_NAME = compile("(?<=Unable to find property )(.*)(?= on class)");
    /**
     * Captures the tag between the prefix and "; exception", so "...for scalar
     * tag:yaml.org,2002:int; exception=..." gives "tag:yaml.org,2002:int", which TagResolver then
     * turns into "integer".
     */
    private static final Pattern TAG_MATCHER = compile("(?<=Can't construct a java object for scalar )(.*)(?=; exception)");
    /**
     * Captures a value wrapped as $_value_$ inside custom error text, so "$_maybe_$" yields
     * "maybe".
     */
    private static final Pattern CUSTOM_ERROR_VALUE = compile("(?<=\\$_)(.*)(?=_\\$)");
    private static final Pattern PROPERTY_ARGUMENT = compile("(?<=Cannot create property=)(.*)(?= for JavaBean)");


    /**
     * Handles constructor exceptions
     *
     * @return the exception class this processor handles
     */
    @Override
    public Class<ConstructorException> processes() {
        return ConstructorException.class;
    }

    /**
     * Processes {@link ConstructorException}
     *
     * @param yamlException the {@link ConstructorException} to process
     * @return the user readable message of the exception
     */
    @Override
    public String process(ConstructorException yamlException) {
        // Stays null unless a branch produces text. Branches are checked top to bottom, so a
        // problem matching several phrases takes the first one, and the scalar check runs before
        // the cause-chain argument check.
        String message = null;
        String problem = yamlException.getProblem();
        if (isCharacteristicRelated(problem)) {
            message = handleCharacteristicError(yamlException, problem);
        } else if (problem.contains("Custom error: expected enum")) {
            message = handleEnumError(yamlException, problem);
        } else if (problem.contains("Can't construct a java object for scalar")) {
            String tagStr = extractInfo(TAG_MATCHER, problem);
            message = get("yaml.syntax.expected.object.found.scalar", TagResolver.resolve(tagStr), getLocation(yamlException));
        }else if (isArgumentRelated(yamlException)) {
            message = handleArgumentError(yamlException);
        }else if (problem.contains("Custom error: expected boolean")) {
            message = get("yaml.syntax.found.nonboolean.value", extractInfo(CUSTOM_ERROR_VALUE, problem), getLocation(yamlException));
        }else if(problem.contains(TagResolver.SOML_TAG.toString())){
            message = get("yaml.syntax.invalid.schema.format", getLocation(yamlException));
        }

        // The supplier defers failedToProcess, which logs a warning and returns the exception's
        // own message.
        return getOrDefaultGet(message, () -> failedToProcess(yamlException));
    }

    private boolean isCharacteristicRelated(String message) {
        return containsIgnoreCase(message, "Unable to find property");
    }

    private boolean isArgumentRelated(ConstructorException yamlException) {
        // Skips every wrapping ConstructorException, so only the first cause of another type
        // decides the result; a missing cause gives false.
        Throwable nested = yamlException.getCause();
        while (nested instanceof ConstructorException) {
            nested = nested.getCause();
        }
        return nested instanceof IllegalArgumentException;
    }

    private String handleCharacteristicError(ConstructorException yamlException, String problem) {
        // Each check looks for a model class's fully qualified name inside the problem text. An
        // unlisted class returns null, so process falls back to the raw message.
        if (problem.contains(Shape.class.getName())) {
            return get("yaml.syntax.unexpected.object.property", extractInfo(PROPERTY_NAME, problem));
        } else if (problem.contains(PropertyShape.class.getName())) {
            return get("yaml.syntax.unexpected.property.characteristic", extractInfo(PROPERTY_NAME, problem), getLocation(yamlException));
        } else if (problem.contains(Role.class.getName())) {
            // Role errors report the context mark instead of the problem mark.
            return get("yaml.syntax.unexpected.role.characteristic", extractInfo(PROPERTY_NAME, problem), getContextLocation(yamlException));
        }
        return null;
    }

    private String handleEnumError(ConstructorException yamlException, String problem) {
        return get("yaml.syntax.invalid.enum.value", extractInfo(CUSTOM_ERROR_VALUE, problem), getLocation(yamlException));
    }

    private String handleArgumentError(ConstructorException yamlException) {
        // Same walk as isArgumentRelated, but parent trails one step behind. It ends on the
        // deepest ConstructorException, while nested is that exception's non-ConstructorException
        // cause.
        Throwable parent = yamlException;
        Throwable nested = parent.getCause();
        while (nested instanceof ConstructorException) {
            parent = parent.getCause();
            nested = parent.getCause();
        }

        String message = nested.getMessage();
        // Takes the text between the first two double quotes, so 'Bad value "abc" given' yields
        // abc.
        String argument = message.substring(message.indexOf('"') + 1, message.indexOf('"', message.indexOf('"') + 1));
        String problemMark = ((ConstructorException) parent).getProblemMark().toString();
        return get("yaml.syntax.invalid.argument", argument,
                extractInfo(PROPERTY_ARGUMENT, parent.getMessage()), problemMark.substring(problemMark.indexOf("line")));
    }


    /**
     * Maps SnakeYAML tag strings to short readable type names, including the schema's own tag
     * built from SomlSchema.
     */
    private static class TagResolver {
        private static final Tag SOML_TAG = new Tag(SomlSchema.class);
        /**
         * OMAP and MAP both map to the name "map".
         */
        private static final Map<String, String> TAGS = new HashMap<>(14);
        static {
            TAGS.put(Tag.YAML.toString(), "yaml");
            TAGS.put(Tag.SET.toString(), "set");
            TAGS.put(Tag.PAIRS.toString(), "pairs");
            TAGS.put(Tag.OMAP.toString(), "map");
            TAGS.put(Tag.BINARY.toString(), "binary");
            TAGS.put(Tag.INT.toString(), "integer");
            TAGS.put(Tag.FLOAT.toString(), "float");
            TAGS.put(Tag.TIMESTAMP.toString(), "timestamp");
            TAGS.put(Tag.BOOL.toString(), "boolean");
            TAGS.put(Tag.NULL.toString(), "null");
            TAGS.put(Tag.STR.toString(), "string");
            TAGS.put(Tag.SEQ.toString(), "sequence");
            TAGS.put(Tag.MAP.toString(), "map");
            TAGS.put(SOML_TAG.toString(), "SOML");
        }

        /**
         * Returns the readable name when the tag is known; otherwise it logs a warning and returns
         * the input unchanged, so the message still shows the raw tag.
         */
        private static String resolve(String name) {
            String result = TAGS.get(name);
            if (result != null) {
                return result;
            }
            LOGGER.warn("Found unmapped tag or failed to resolve name: {}", name);
            return name;
        }
    }
}
