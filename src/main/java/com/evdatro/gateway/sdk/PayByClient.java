/*
 * Turns Api descriptors into gateway calls through one HttpClient built from a ClientConfig. Every
 * method copies the Api's path, method and version (sent as the api-version header) into an
 * HttpRequest.Builder, encodes the body with serializeBody and hands the request to the delegate.
 * The execute overloads map a blank response to null and otherwise either parse it with fastjson
 * into the Api's response type or pass it to a caller's function. executeEcho returns the raw
 * text, and download saves into a directory and wraps the outcome in an SgsResponseWrap.
 */
package com.evdatro.gateway.sdk;

import com.alibaba.fastjson.JSON;
import com.evdatro.gateway.openapi.Api;
import com.evdatro.gateway.openapi.SgsHead;
import com.evdatro.gateway.openapi.SgsResponseWrap;
import com.evdatro.gateway.sdk.client.HttpClient;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.config.ClientConfig;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;

public class PayByClient {

	private HttpClient delegate;

	public PayByClient(ClientConfig clientConfig) {
		delegate = new HttpClient(clientConfig);
	}

	public <R> R execute(Api<R> api, Object body, List<Pair<String, String>> headers) {
        // Rejects a null list before anything is built; an empty list sends only the api-version
        // header.
        Objects.requireNonNull(headers);
	    HttpRequest request = new HttpRequest.Builder()
	                                      .api(api.getApi()) // set api
                                          .method(api.getMethod()) // set request method
                                          .header("api-version", api.getVersion()) // set api-version
                                          .headers(headers) //set headers
			                              .body(serializeBody(body)) // set request body
	                                      .build();
	    // execute and parse response as java bean.
	    String response = delegate.execute(request);
        // Null, empty or whitespace-only text returns null instead of reaching the JSON parser.
        if (StringUtils.isBlank(response)) {
            return null;
        }
		return JSON.parseObject(response, api.getResponseType());
	}
	public <R> R execute(Api<R> api, Object body) {
		HttpRequest request = new HttpRequest.Builder()
				.api(api.getApi()) // set api
				.method(api.getMethod()) // set request method
				.header("api-version", api.getVersion()) // set api-version
				.body(serializeBody(body)) // set request body
				.build();
		// execute and parse response as java bean.
		String response = delegate.execute(request);
		if (StringUtils.isBlank(response)) {
			return null;
		}
		return JSON.parseObject(response, api.getResponseType());
	}

	/**
	 * There is no blank check here, so an empty or null response is returned as is.
	 */
	public String executeEcho(Api api, String body) {
		HttpRequest request = new HttpRequest.Builder()
				.api(api.getApi()) // set api
				.method(api.getMethod()) // set request method
				.header("api-version", api.getVersion()) // set api-version
				.body(serializeBody(body)) // set request body
				.build();
		// execute and return the raw response
		return delegate.execute(request);
	}

	public <R> R execute(Api<R> api, Object body, Function<String, R> function) {
        HttpRequest request = new HttpRequest.Builder().api(api.getApi()).method(api.getMethod())
                .header("api-version", api.getVersion()).body(serializeBody(body)).build();

        String response = delegate.execute(request);
        if (StringUtils.isBlank(response)) {
            return null;
        }

        // The function only ever receives non-blank text.
        return function.apply(response);
    }
	
	/**
	 * Download file from sgs
	 */
    public SgsResponseWrap<File> download(Api api, Object body, File dirPath) {
        HttpRequest request = new HttpRequest.Builder()
                                             .api(api.getApi())
                                             .method(api.getMethod())
                                             .header("api-version", api.getVersion())
                                             .body(serializeBody(body)) // set request body
                                             .build();

        // An existing path that is not a directory makes Validate throw IllegalArgumentException;
        // a missing one is created along with its parents.
        if (dirPath.exists()) {
            Validate.isTrue(dirPath.isDirectory());
        } else {
            dirPath.mkdirs();
        }
        Object result = delegate.download(request, dirPath);
        // A File means the download succeeded; any other result is cast to String and parsed as an
        // SgsResponseWrap error envelope.
        if (result instanceof File) { // download file
            SgsResponseWrap<File> wrap = new SgsResponseWrap<>();
            wrap.setBody((File) result);
            // The file carries no head of its own, so a success head with status SUCCESS and code
            // "0" is built here.
            SgsHead sgsHead = new SgsHead();
            sgsHead.setApplyStatus(SgsHead.ApplyStatus.SUCCESS.name());
            sgsHead.setCode("0");
            wrap.setHead(sgsHead);
            return wrap;
        } else {//download failed
            return JSON.parseObject((String) result,SgsResponseWrap.class);
        }
    }

	public HttpClient getOriginClient() {
		return delegate;
	}
	
	/**
	 * Byte arrays pass through unchanged, strings are encoded as UTF-8, and any other object is
	 * written as JSON text first, e.g. a Map holding a=1 becomes the bytes of {"a":1}.
	 */
	private byte[] serializeBody(Object body) {
		if (body instanceof byte[]) {
			return (byte[])body;
		} else if (body instanceof String) {
			return ((String)body).getBytes(Charsets.UTF_8);
		} else {
			return JSON.toJSONString(body).getBytes(Charsets.UTF_8);
		}
	}
}
