/*
 * Describes one outgoing call: API path, method, body bytes, media type, charset and ordered
 * name-value headers. Instances are only assembled by the nested Builder. When a setter was given
 * null, its build falls back to the same defaults as the field initializers: POST,
 * application/json and utf-8.
 */
package com.evdatro.gateway.sdk.client;

import com.evdatro.gateway.openapi.constant.Method;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HttpRequest {

	private Method method = Method.POST;
	
	private String api;
	
	private byte[] body;
	
	private String mediaType = "application/json";
	
	private String charset = "utf-8";

    private List<Pair<String, String>> headers;

	
	public Method getMethod() {
		return method;
	}

	public String getApi() {
		return api;
	}

	public byte[] getBody() {
		return body;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getCharset() {
		return charset;
	}

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    /**
     * Headers accumulate in insertion order and duplicates are kept, so calling header twice with
     * one name sends both.
     */
    public static class Builder {
		
		private Method method;
		
		private String api;
		
		private byte[] body;
		
		private String mediaType = "application/json";
		
		private String charset = "utf-8";

		private List<Pair<String, String>> headers = new ArrayList<>();
		
		public Builder method(Method method) {
			this.method = method;
			return this;
		}
		
		public Builder api(String api) {
			this.api = api;
			return this;
		}
		
		/**
		 * The body may be set only once across both body overloads, and a second call throws
		 * IllegalStateException. Passing null leaves the field unset, so a later call still
		 * succeeds.
		 */
		public Builder body(byte[] body) {
			if (this.body == null) {
				this.body = body;
				return this;
			}
			throw new IllegalStateException("Already set value to body field");
		}
		
		public Builder body(String body, Charset charset) {
			if (this.body == null) {
				this.body = body.getBytes(charset);
				return this;
			}
			throw new IllegalStateException("Already set value to body field");
		}
		
		public Builder mediaType(String mediaType) {
			this.mediaType = mediaType;
			return this;
		}
		
		public Builder charset(String charset) {
			this.charset = charset;
			return this;
		}
		
		public Builder header(String name, String value) {
		    Objects.requireNonNull(name);
		    Objects.requireNonNull(value);
            headers.add(new ImmutablePair<>(name, value));
            return this;
        }

        public Builder headers(List<Pair<String, String>> headers) {
            Objects.requireNonNull(headers);
            this.headers.addAll(headers);
            return this;
        }

		public HttpRequest build() {
			HttpRequest request = new HttpRequest();
			// api is the only required field, and a missing one throws NullPointerException here.
			request.api = Objects.requireNonNull(api);
			request.body = body; // Body may be null if build get
			request.method = ObjectUtils.defaultIfNull(method, Method.POST);
			request.mediaType = ObjectUtils.defaultIfNull(mediaType, "application/json");
			request.charset = ObjectUtils.defaultIfNull(charset, "utf-8");
			request.headers = Objects.requireNonNull(headers);

			return request;
		}
	}
}
