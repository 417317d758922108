package com.evdatro.gateway.openapi.constant;

/**
 * HTTP methods that a gateway API can be called with.
 */
public enum Method {
	POST, PUT, GET, DELETE
}
