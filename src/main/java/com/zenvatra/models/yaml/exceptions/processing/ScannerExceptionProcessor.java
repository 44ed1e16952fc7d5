/*
 * Turns SnakeYAML ScannerException instances into user-facing messages. process classifies the
 * error by phrases in the context text, or in the problem text when there is no context. It then
 * delegates to helpers that check the problem text more narrowly and extract the offending
 * character with a regex or a string split. Any helper may return null, in which case process logs
 * and returns the raw exception message.
 */
package com.zenvatra.models.yaml.exceptions.processing;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.scanner.ScannerException;

import static com.zenvatra.models.ErrorMessages.get;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.extractInfo;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.failedToProcess;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getLocation;
import static com.zenvatra.models.yaml.exceptions.processing.YamlExceptionParsingUtil.getUnexpectedChar;
import static com.zenvatra.soaas.common.ObjectsUtil.getOrDefaultGet;
import static java.util.regex.Pattern.compile;

public class ScannerExceptionProcessor implements YamlExceptionProcessor<ScannerException> {
    /**
     * Captures the quoted character between the phrases, so "found character '@' that cannot start
     * any token" yields "'@'".
     */
    private static final Pattern UNEXPECTED_IDENTATION_CHAR_MATCHER = compile("(?<=found character )(.*)(?= that cannot start any token)");

    /**
     * Handles scanner exceptions
     *
     * @return the exception class this processor handles
     */
    @Override
    public Class<ScannerException> processes() {
        return ScannerException.class;
    }

    /**
     * Processes {@link ScannerException}
     *
     * @param yamlException the {@link ScannerException} to process
     * @return the user readable message of the exception
     */
    @Override
    public String process(ScannerException yamlException) {
        String userMessage = null;
        // Uses the problem text when the context is null, so the contains checks below always have
        // a string to test.
        String exceptionCtx = Objects.toString(yamlException.getContext(), yamlException.getProblem());
        if (exceptionCtx.contains("simple key")) {
            userMessage = buildMappingKeyScanningErrorMessage(yamlException);
        } else if (yamlException.getProblem().contains("sequence entries are not allowed here")) {
            userMessage = get("yaml.syntax.array.elements.not.allowed.here", getLocation(yamlException));
        } else if (exceptionCtx.contains("next token")) {
            userMessage = buildTokenScanningErrorMessage(yamlException);
        } else if (exceptionCtx.contains("scalar")) {
            userMessage = buildScalarErrorMessage(yamlException);
        }else if(exceptionCtx.contains("mapping values are not allowed")){
            // Unlike the other cases, this builds no keyed message; it appends the location
            // straight onto the scanner's own text.
            userMessage = exceptionCtx + getLocation(yamlException);
        }
        return getOrDefaultGet(userMessage, () -> failedToProcess(yamlException));
    }

    private String buildMappingKeyScanningErrorMessage(ScannerException exc) {
        // Only the missing-colon problem is mapped; any other simple-key problem returns null.
        if (exc.getProblem().contains("expected ':'")) {

            String location = getLocation(exc);
            return get("yaml.syntax.mapping.key.scanning.expected.colon", location);
        }
        return null;
    }

    private String buildTokenScanningErrorMessage(ScannerException exc) {
        String problem = exc.getProblem();
        if (problem.contains("that cannot start any token")) {
            String character = extractInfo(UNEXPECTED_IDENTATION_CHAR_MATCHER, problem);
            String location = getLocation(exc);
            // The extracted character is passed as both of the first two arguments, followed by
            // the location.
            return get("yaml.syntax.found.wrong.identation.charachter", character, character, location);
        }

        return null;
    }

    private String buildScalarErrorMessage(ScannerException exc) {
        String exceptionCtx = exc.getContext();
        // Tells block scalars from quoted scalars by the context text alone; any other scalar
        // context returns null.
        if (exceptionCtx.contains("block scalar")) {
            return buildBlockScalarErrorMessage(exc);
        }
        if (exceptionCtx.contains("quoted scalar")) {
            return buildQuitedScalarErrorMessage(exc);
        }
        return null;
    }

    private static String buildBlockScalarErrorMessage(ScannerException exc) {
        String problem = exc.getProblem();
        // Each recognised block-scalar problem maps to its own key. The offending character is
        // whatever follows the last "but found ".
        if (problem.contains("expected a comment or a line break")) {
            return buildUnexpectedCharMessage("yaml.syntax.scalar.scanning.expected.new.line.or.comment", exc);
        } else if (problem.contains("expected chomping or indentation indicators")) {
            return buildUnexpectedCharMessage("yaml.syntax.scalar.scanning.expected.chomping.or.indentation", exc);
        } else if (problem.contains("indentation indicator in the range 1-9")) {
            return buildUnexpectedCharMessage("yaml.syntax.scalar.scanning.expected.indentation.indicator", exc);
        }
        return null;
    }

    private static String buildUnexpectedCharMessage(String messageKey, ScannerException exc) {
        String unexpectedChar = getUnexpectedChar(exc.getProblem());
        String location = getLocation(exc);

        return get(messageKey, unexpectedChar, location);
    }

    private String buildQuitedScalarErrorMessage(ScannerException exc) {
        String excProblem = exc.getProblem();
        // Escape errors are recognised only in double-quoted scalars. The character is everything
        // after the marker phrase, or empty if the phrase is absent.
        if (exc.getContext().contains("double-quoted scalar") && excProblem.contains("unknown escape character")) {
            String unexpectedChar = StringUtils.substringAfter(excProblem, "unknown escape character ");
            return get("yaml.syntax.double.quoted.scalar.scanning.unexpected.escape.char", unexpectedChar,
                    getLocation(exc));
        } else if (excProblem.contains("unexpected end of stream")) {
            return get("yaml.syntax.quoted.scalar.scanning.unexpected.eos", getLocation(exc));
        }
        return null;
    }
}
