/*
 * Carries the status code, raw body bytes and a sign string from a proxy call; only code and body
 * have accessors.
 */
package com.evdatro.gateway.sdk.client;

public class HttpResponse {

    private int code;

    private byte[] body;

    private String sign;

    public HttpResponse(int code, byte[] body, String sign) {
        this.code = code;
        this.body = body;
        this.sign = sign;
    }

    public int code() {
        return this.code;
    }

    public byte[] body() {
        return this.body;
    }
}
