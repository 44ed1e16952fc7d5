/*
 * Shared helpers for the exception processors. They pull snippets out of SnakeYAML problem text,
 * turn marks into short location text, and supply the logged raw-message fallback.
 */
package com.zenvatra.models.yaml.exceptions.processing;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;

import static org.apache.commons.lang3.StringUtils.substringAfterLast;

class YamlExceptionParsingUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlExceptionParsingUtil.class);

    private YamlExceptionParsingUtil(){
        //static utility
    }

    static String getUnexpectedChar(String excProblem) {
        // Returns the text after the last "but found ", so "expected <block end>, but found '-'"
        // gives "'-'"; the result is empty if the phrase is absent.
        return substringAfterLast(excProblem, "but found ");
    }

    /**
     * Replaces contexted information from Mark
     * @param mark a {@link Mark}
     * @return the simplified info
     */
    static String getLocationFromMark(Mark mark){
        return mark.toString().replace("in 'string', ", "");
    }

    static String getLocation(YAMLException exception){
        return getMarkLocation(exception, MarkedYAMLException::getProblemMark);
    }

    static String getContextLocation(YAMLException exception){
        return getMarkLocation(exception, MarkedYAMLException::getContextMark);
    }

    private static String getMarkLocation(YAMLException exception,
                                           Function<MarkedYAMLException, Mark> markRetriever){
        // Marks are read from the innermost marked exception in the cause chain, not from the one
        // passed in.
        Mark mark = markRetriever.apply(getActualCause(exception));
        return getLocationFromMark(mark);
    }

    private static MarkedYAMLException getActualCause(Throwable exc) {
        // Recurses while the cause is itself marked. The starting exception must be a
        // MarkedYAMLException, or the cast throws ClassCastException.
        if(exc.getCause() instanceof MarkedYAMLException){
            return getActualCause(exc.getCause());
        }
        return MarkedYAMLException.class.cast(exc);
    }

    static String extractInfo(Pattern pattern, String message) {
        Matcher matcher = pattern.matcher(message);

        // Only the first match is used, and no match yields an empty string rather than null.
        return matcher.find() ? matcher.group() : "";
    }

    static String failedToProcess(YAMLException exc) {
        String message = exc.getMessage();
        LOGGER.warn("Failed to process {} message: {}", exc.getClass().getSimpleName(), message);
        return message;
    }
}
