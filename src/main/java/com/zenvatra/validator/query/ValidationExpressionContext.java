package com.zenvatra.validator.query;

import com.zenvatra.models.Selectable;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.query.ExpressionTraverserContext;

/**
 * Traversal context for checking the id values of one filter expression. The inherited path is the
 * stack of expression nodes, nearest first; messages go to the given response.
 */
public class ValidationExpressionContext extends ExpressionTraverserContext {

    private final OperationResponse operationResponse;
    private final Selectable selectable;

    public ValidationExpressionContext(OperationResponse operationResponse, Selectable selectable) {
        this.operationResponse = operationResponse;
        this.selectable = selectable;
    }

    public OperationResponse getOperationResponse() {
        return operationResponse;
    }

    public Selectable getSelectable() {
        return selectable;
    }

    public void addMessage(OperationResponse.OperationMessage message) {
        operationResponse.add(message);
    }
}
