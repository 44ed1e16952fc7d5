/*
 * An unchecked exception that carries an HTTP status and a parsed response map, and builds its
 * message from the map's error entries.
 */
package com.zenvatra.soaas.common.exceptions;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PlatformQueryExecutionException extends RuntimeException {

    private final int httpStatus;
    private final transient Map<String, Object> responseObject;

    public PlatformQueryExecutionException(int httpStatus, Map<String, Object> responseObject) {
        this.httpStatus = httpStatus;
        this.responseObject = responseObject;
    }

    public Map<String, Object> getResponse() {
        return responseObject;
    }

    @Override
    public String toString() {
        return responseObject.toString();
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getMessage() {
        // Reads the "errors" entry as a list of maps and collects each map's "message" value, so
        // the message looks like [bad query, timeout].
        List errorList = (List) responseObject.get("errors");
        List<String> errorMessages = (List<String>) errorList.stream()
                .map(error -> ((Map) error).get("message"))
                .collect(Collectors.toList());
        return errorMessages.toString();
    }
}
