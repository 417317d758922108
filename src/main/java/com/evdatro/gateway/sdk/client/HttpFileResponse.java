/*
 * Holds an HTTP status code and an untyped download result that callers check for File versus
 * error text.
 */
package com.evdatro.gateway.sdk.client;

public class HttpFileResponse {
    
    private int code;
    
    private Object body;

    public HttpFileResponse(int code, Object body) {
        this.code = code;
        this.body = body;
    }
    
    public int code() {
        return this.code;
    }
    
    public Object body() {
        return this.body;
    }
}
