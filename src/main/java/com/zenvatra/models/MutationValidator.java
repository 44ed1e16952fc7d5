package com.zenvatra.models;

/**
 * Base of the validators that check mutations only; queries and selections are left to the
 * defaults of {@link OperationValidator}, which give OperationResponse.EMPTY.
 */
public abstract class MutationValidator implements OperationValidator {
}
