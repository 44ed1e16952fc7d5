/*
 * Collects severity-tagged messages produced by an operation and answers questions about them.
 * Each add method wraps a payload in an OperationMessage with a fixed severity, appends it to one
 * shared message list and returns the same response, so calls can be chained. The query methods
 * stream that list and filter it by severity, either testing for a match or collecting a fresh
 * list. Responses combine through addAll and merge, which append one response's messages to
 * another.
 */
package com.zenvatra.models.extensions;

import com.zenvatra.models.ErrorMessages;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class OperationResponse implements ConditionalReport, Serializable {
    private static final long serialVersionUID = 2402122083956257207L;

    /**
     * Shared response whose list is the immutable empty list. That list is installed because the
     * constructor calls the overridden createMessageList. Reading from it works, but any add
     * method called on it throws UnsupportedOperationException.
     */
    public static final OperationResponse EMPTY = new OperationResponse() {
        @Override
        List<OperationMessage> createMessageList() {
            return Collections.emptyList();
        }
    };

    private List<OperationMessage> messages;

    /**
     * Obtains the list from createMessageList, the hook that lets a subclass choose its storage.
     */
    public OperationResponse() {
        messages = createMessageList();
    }

    @Override
    public List<OperationMessage> getMessages() {
        // Returns the live list rather than a copy, so changes made through it alter this
        // response.
        return messages;
    }

    @SuppressWarnings("WeakerAccess")
    List<OperationMessage> createMessageList() {
        return new LinkedList<>();
    }

    public boolean isValid() {
        // Valid means there is no ERROR or FATAL message. Warnings and infos never make a response
        // invalid, so a response holding only one WARN is still valid.
        return !getMessages().stream().anyMatch(OperationResponse.OperationMessage::isFailureMessage);
    }

    public boolean hasFatalErrors() {
        return getMessages().stream().anyMatch(OperationResponse.OperationMessage::isFatal);
    }

    public List<OperationMessage> getErrors() {
        // Matches ERROR only, so a response with a single FATAL message is invalid yet has an
        // empty error list.
        return getMessageOfType(OperationResponse.OperationMessage::isError);
    }

    public boolean hasWarnings() {
        return getMessages().stream().anyMatch(OperationResponse.OperationMessage::isWarning);
    }

    public List<OperationMessage> getWarnings() {
        return getMessageOfType(OperationResponse.OperationMessage::isWarning);
    }

    public List<OperationMessage> getInfos() {
        return getMessageOfType(OperationResponse.OperationMessage::isInfo);
    }

    private List<OperationMessage> getMessageOfType(Predicate<OperationMessage> filter) {
        return getMessages().stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * Passes the text and arguments to ErrorMessages.get and stores its result with ERROR
     * severity.
     */
    public OperationResponse addErrorMessage(String message, Object... args) {
        messages.add(new OperationMessage(Severity.ERROR, ErrorMessages.get(message, args)));
        return this;
    }

    public OperationResponse addErrorMessage(String message) {
        messages.add(new OperationMessage(Severity.ERROR, ErrorMessages.get(message)));
        return this;
    }

    public OperationResponse addErrorMessage(Serializable message) {
        messages.add(new OperationMessage(Severity.ERROR, message));
        return this;
    }

    public OperationResponse addFatalMessage(String message, Object... args) {
        messages.add(new OperationMessage(Severity.FATAL, ErrorMessages.get(message, args)));
        return this;
    }

    public OperationResponse addWarningMessage(Serializable message) {
        messages.add(new OperationMessage(Severity.WARN, message));
        return this;
    }

    public OperationResponse addWarningMessage(String message, Object... args) {
        messages.add(new OperationMessage(Severity.WARN, ErrorMessages.get(message, args)));
        return this;
    }

    /**
     * Stores the text verbatim, whereas addErrorMessage(String) first resolves it through
     * ErrorMessages.get.
     */
    public OperationResponse addError(String message) {
        messages.add(new OperationMessage(Severity.ERROR, message));
        return this;
    }

    public OperationResponse addWarning(String message) {
        messages.add(new OperationMessage(Severity.WARN, message));
        return this;
    }

    public OperationResponse addInfo(String message) {
        messages.add(new OperationMessage(Severity.INFO, message));
        return this;
    }

    /**
     * Appends the other response's message objects, so both responses then hold the same
     * instances; the other response itself is not changed.
     */
    public OperationResponse addAll(OperationResponse otherReport) {
        messages.addAll(otherReport.getMessages());
        return this;
    }

    public OperationResponse add(OperationMessage message) {
        messages.add(message);
        return this;
    }

    @Override
    public String toString() {
        return getMessages().toString();
    }

    public List<Serializable> getErrorMessages() {
        return getSerializedMessagesOfType(OperationResponse.OperationMessage::isError, OperationResponse.OperationMessage::getMessage);
    }

    public List<Serializable> getWarningMessages() {
        return getSerializedMessagesOfType(OperationResponse.OperationMessage::isWarning, OperationResponse.OperationMessage::getMessage);
    }

    /**
     * Errors and warnings yield their raw payloads, but info entries go through serialize, so
     * addInfo("done") yields "INFO: done" here.
     */
    public List<Serializable> getInfoMessages() {
        return getSerializedMessagesOfType(OperationResponse.OperationMessage::isInfo, OperationResponse.OperationMessage::serialize);
    }

    private List<Serializable> getSerializedMessagesOfType(Predicate<OperationMessage> filter, Function<OperationMessage, Serializable> mapper) {
        return messages.stream().filter(filter).map(mapper).collect(Collectors.toList());
    }

    /**
     * Mutates and returns previous, creating a new response when it is null; next keeps its own
     * messages.
     */
    public static OperationResponse merge(OperationResponse previous, OperationResponse next) {
        if (previous == null) {
            previous = new OperationResponse();
        }

        previous.messages.addAll(next.messages);
        return previous;
    }

    /**
     * Immutable pair of severity and payload. Its constructor is package-private, so instances
     * come from code in this package, such as the add methods and QueryValidationMessage.
     */
    public static class OperationMessage implements Serializable {
        private static final long serialVersionUID = 2704322080956297230L;

        private final Severity severity;
        private final Serializable message;

        OperationMessage(Severity severity, Serializable message) {
            this.severity = severity;
            this.message = message;
        }

        public Severity getSeverity() {
            return severity;
        }

        public Serializable getMessage() {
            return message;
        }

        public boolean isError() {
            return severity == Severity.ERROR;
        }

        public boolean isFailureMessage() {
            return severity == Severity.ERROR || severity == Severity.FATAL;
        }

        public boolean isWarning() {
            return severity == Severity.WARN;
        }

        public boolean isFatal() {
            return severity == Severity.FATAL;
        }

        public boolean isInfo() {
            return severity == Severity.INFO;
        }

        @Override
        public String toString() {
            return severity + ": " + message;
        }

        /**
         * String payloads become "SEVERITY: text" through toString, for example "WARN: slow"; any
         * other payload is returned as it is.
         */
        public Serializable serialize() {
            if (message instanceof String) {
                return toString();
            } else {
                return message;
            }
        }
    }
}
