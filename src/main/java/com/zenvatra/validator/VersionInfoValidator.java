/*
 * Normalises the schema's versionInfo by trimming it and storing null when it is blank. It then
 * reports an error if what remains is not one to three dot-separated numbers with an optional
 * hyphen suffix.
 */
package com.zenvatra.validator;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.SchemaValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Validate that versionInfo is valid.
 */
public class VersionInfoValidator implements SchemaValidator {

    private static final Pattern VALID_VERSION = Pattern.compile("\\d+(?:\\.\\d+){0,2}(?:-\\w+)?");

    @Override
    public OperationResponse validate(SomlSchema somlSchema) {

        String versionInfo = somlSchema.getVersionInfo();
        versionInfo = StringUtils.trimToNull(versionInfo);
        somlSchema.setVersionInfo(versionInfo);

        OperationResponse response = new OperationResponse();
        if (versionInfo != null && !VALID_VERSION.matcher(versionInfo).matches()) {
            response.addErrorMessage("soml.invalid.versionInfo", versionInfo);
        }

        return response;
    }
}
