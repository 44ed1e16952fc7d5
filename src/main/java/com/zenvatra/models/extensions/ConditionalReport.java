package com.zenvatra.models.extensions;

import com.zenvatra.models.ErrorMessages;

import java.util.List;

/**
 * A report of messages that can add an error only when a condition holds.
 */
public interface ConditionalReport {

    List<OperationResponse.OperationMessage> getMessages();

    /**
     * Adds the message built from the template key and arguments as an error when the condition
     * holds.
     */
    default ConditionalReport addErrorMessageIf(boolean condition, String message, Object... args) {
        if (condition) {
            getMessages().add(new OperationResponse.OperationMessage(Severity.ERROR, ErrorMessages.get(message, args)));
        }
        return this;
    }
}
