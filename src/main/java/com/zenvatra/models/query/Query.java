/*
 * A BaseOperation for reads: getOperationType reports QUERY, and accept calls the Query overload
 * of the operation visitor so a visitor can handle reads on their own.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.BaseOperation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.OperationVisitor;
import com.zenvatra.models.OperationVisitorContext;

/**
 * A read operation.
 */
public class Query extends BaseOperation {

    @Override
    public OperationType getOperationType() {
        return OperationType.QUERY;
    }

    @Override
    public <R, Q extends OperationVisitorContext> R accept(OperationVisitor<R, Q> visitor, Q context) {
        return visitor.visit(this, context);
    }
}
