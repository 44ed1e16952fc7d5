/*
 * Carries the inputs of one validation: the schema, the user's roles, optional validator options
 * and a data map that OperationVisitorContext.getData exposes as a plain Object. The setters
 * replace the schema, roles and data.
 */
package com.zenvatra.models;

import com.zenvatra.models.security.Role;

import java.util.Map;
import java.util.Set;

public class ValidationContext implements OperationVisitorContext {

    private SomlSchema somlSchema;

    private Set<Role> userRoles;

    private ValidatorOptions validatorOptions;

    private Map<String, Object> data;

    /**
     * This constructor leaves validatorOptions null, and data stays null until setData is called.
     */
    public ValidationContext(SomlSchema somlSchema, Set<Role> userRoles) {
        this.somlSchema = somlSchema;
        this.userRoles = userRoles;
    }

    public ValidationContext(SomlSchema somlSchema, Set<Role> userRoles, ValidatorOptions validatorOptions) {
        this.somlSchema = somlSchema;
        this.userRoles = userRoles;
        this.validatorOptions = validatorOptions;
    }

    /**
     * Returns the map given to setData, or null before any call.
     */
    @Override
    public Object getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Set<Role> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(Set<Role> userRoles) {
        this.userRoles = userRoles;
    }

    public SomlSchema getSomlSchema() {
        return somlSchema;
    }

    public void setSomlSchema(SomlSchema somlSchema) {
        this.somlSchema = somlSchema;
    }

    /**
     * Returns the validator options, or null when none were given.
     */
    public ValidatorOptions getValidatorOptions() {
        return validatorOptions;
    }

}
