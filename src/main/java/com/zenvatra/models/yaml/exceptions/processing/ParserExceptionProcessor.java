/*
 * Turns SnakeYAML ParserException instances into user-facing messages. process checks which
 * structure the parser was in, using the exception context or, when there is none, its problem
 * text, and picks a message key for each case. Mapping errors are refined further from the problem
 * text. Locations come from YamlExceptionParsingUtil, and an unmatched case falls back to logging
 * and returning the raw message.
 */
package com.zenvatra.models.yaml.exceptions.processing;

import java.util.Objects;

import org.yaml.snakeyaml.parser.ParserException;

import static com.zenvatra.models.ErrorMessages.get;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.failedToProcess;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getLocation;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getLocationFromMark;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getUnexpectedChar;
import static com.zenvatra.soaas.common.ObjectsUtil.getOrDefaultGet;
import static java.lang.System.lineSeparator;

public class ParserExceptionProcessor implements YamlExceptionProcessor<ParserException> {

    @Override
    public Class<ParserException> processes() {
        return ParserException.class;
    }

    @Override
    public String process(ParserException yamlException) {
        // Branch order matters because the first matching suffix wins, so "flow node" is tried
        // before the broader sequence, mapping and collection endings.
        String userMessage = null;
        if (isRelatedTo("flow node", yamlException)) {
            userMessage = buildMessage("yaml.syntax.expected.node.content.found.stream.end", yamlException);
        } else if (isRelatedTo("sequence", yamlException)) {
            userMessage = buildMessage("yaml.syntax.sequence.found.stream.end", yamlException);
        } else if (isRelatedTo("mapping", yamlException)) {
            userMessage = buildMappingMessage(yamlException);
        } else if (isRelatedTo("collection", yamlException)) {
            // Mixed structures report two locations, where the collection began and where the
            // problem arose, joined by the platform line separator.
            String ctxLocation = getLocationFromMark(yamlException.getContextMark());
            String problemLocation = getLocation(yamlException);
            userMessage = get("yaml.syntax.mixed.arrays.and.dictionaries", String.join(lineSeparator(), ctxLocation, problemLocation));
        }

        return getOrDefaultGet(userMessage, () -> failedToProcess(yamlException));
    }

    private static boolean isRelatedTo(String context, ParserException exc) {
        // Objects.toString falls back to the problem text when there is no context. Matching is by
        // suffix, so "while parsing a block mapping" counts as mapping.
        String ctxMsg = Objects.toString(exc.getContext(), exc.getProblem());
        return ctxMsg.endsWith(context);
    }

    private static String buildMessage(String messageKey, ParserException exc) {
        String location = getLocation(exc);
        return get(messageKey, location);
    }

    private static String buildMappingMessage(ParserException exc) {
        String problem = exc.getProblem();
        if(problem.contains("got <stream end>")) {
            return buildMessage("yaml.syntax.mapping.found.stream.end", exc);
        } else if(problem.contains("expected <block end>")) {
            String unexpected = getUnexpectedChar(problem);
            String location = getLocation(exc);
            return get("yaml.syntax.mapping.expected.block.end", unexpected, location);
        }

        // Other mapping problems yield null, which lets process fall back to the raw message.
        return null;
    }
}
