/*
 * Runs as an ordered schema extension that sanitizes names in schemas whose internal flag is
 * FALSE. It throws InvalidSchemaException with the report when sanitizing found clashing names,
 * and it marks the schema sanitized only when some name was actually changed.
 */
package com.zenvatra.models.sanitizing;

import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.extensions.SchemaExtension;

/**
 * Sanitizes the passed {@link SomlSchema} unless it is flagged as internal.
 */
@Order(20)
public class SchemaSanitizer implements SchemaExtension {
    /**
     * A null internal flag is not handled either, because only Boolean.FALSE matches.
     */
    @Override
    public boolean canHandle(SomlSchema somlSchema) {
        return Boolean.FALSE.equals(somlSchema.getInternal());
    }

    @Override
    public void process(SomlSchema somlSchema) {
        var context = new Sanitizable.Context();
        somlSchema.sanitize(context);
        OperationResponse report = context.getOperationReport();
        if (!report.isValid()) {
            throw new InvalidSchemaException("Found abmiguous names during sanitizing.", report);
        }
        if (context.isSanitizingApplied()) {
            somlSchema.setSanitized();
        }
    }
}
