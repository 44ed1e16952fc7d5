package com.zenvatra.soaas.common;

/**
 * Each code is the HTTP status followed by a four-digit serial number, for seven digits in all.
 */
public enum ErrorCode {
    // Http 400xxxx bad request
    MALFORMED_SOML(4000001),
    BAD_PAGE_PARAMETERS(4000002),
    MISSING_QUERY(4000003),
    INVALID_QUERY_REQUEST(4000004),
    INVALID_VARIABLES(4000005),
    INVALID_OPERATION_NAME(4000005),
    INVALID_INTROSPECTION_REQUEST(4000006),
    SCHEMA_ID_MISMATCH(4000007),
    INACTIVE_SCHEMA_STATS(4000008), // Means attempt to get stats for not active schema
    MISSING_REQUIRED_SCHEMA_PARAMETERS(4000009), // Means some required parameters are missing or invalid

    // Http 403xxxx forbidden
    BAD_LICENSE(4030001),
    CLOCK_DRIFT(4030002),
    OPERATION_FORBIDDEN(4030003), // Operation is forbidden without further details why

    // Http 404xxxx not found
    MISSING_SOML(4040001),
    MISSING_SOML_RBAC(4040002),
    MISSING_LICENSE(4040003),
	MISSING_SHACL(4040004),

    // Http 406xxxx not acceptable
    BAD_MIME_TYPE(4060001),

    // Http 409xxxx conflict
    CONFLICT_SOML(4090001),

    // Http 500xxxx internal server error
    BAD_CONFIG_MONGO_UNREACHABLE(5000001),
    BAD_CONFIG_MONGO_NOT_IN_REPLICA_SET(5000002),
    SOML_NOT_BOUND(5000003), // Soml model not bound.
    COULD_NOT_PRODUCE_RESPONSE(5000004), // Server configuration issues.
    BAD_CONFIG_REPOSITORY_NOT_FOUND(5000005),
    BAD_CONFIG_UNSUPPORTED_QUERY_MODE(5000006),
    BAD_CONFIG_INVALID_INVALIDATION_PERIOD(5000007),
    RDF2SOML_CONVERSION_ERROR(5000008),
    RDF_MODEL_PARSING_ERROR(5000009),
    COULD_NOT_BIND_SHACL(5000010),
    BAD_CONFIG_SHACL_NOT_ENABLED(5000011),
    BAD_CONFIG_SECURITY_SECRET_MISSING(5000012),
    BAD_CONFIG_LICENSE_PATH_NOT_SET(5000013),
    COULD_NOT_CLEAR_SHACL(5000014),
    COULD_NOT_PARSE_SHACL_VALIDATION_REPORT(5000015),
    BAD_CONFIG_GRAPHDB_UNREACHABLE(5000016),
    BAD_CONFIG_INVALID_GRAPHDB_ADDRESS(5000017),
    // Http 5009999 from uncaught execution. Should not happen.
    UNHANDLED_RUNTIME(5009999); // Internal error management
	
	final int code;
	
	ErrorCode(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}

    /**
     * Integer division drops the serial, e.g. 4040003 / 10000 = 404 and 5009999 gives 500. This
     * holds only while every code stays seven digits long.
     */
    public int getHttpCode() {
        return code / 10000;
    }
}
