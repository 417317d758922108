/*
 * Runs HttpRequests through the ExecuteProxy created by the ClientConfig and adapts the
 * HttpResponse. The three-argument execute is the core: on HTTP 200 it sends the body bytes to a
 * mapping function, and on any other code it sends the whole response to an error handler. The
 * shorter overloads plug in a default handler that throws RuntimeException, and the String form
 * decodes with the request's charset.
 */
package com.evdatro.gateway.sdk.client;

import com.evdatro.gateway.sdk.client.proxy.ExecuteProxy;
import com.evdatro.gateway.sdk.config.ClientConfig;

import java.io.File;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Http client for communication with sgs.
 *
 * This client execute http request with builtin proxy.
 */
public class HttpClient {

	private ClientConfig clientConfig;

	private ExecuteProxy executeProxy;
	
	public HttpClient(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
        this.executeProxy = clientConfig.newProxy();
	}

	public String execute(HttpRequest request) {
		return this.execute(request, bytes -> {
			if (bytes != null) {
				// A null body stays null rather than becoming an empty string, which PayByClient
				// then treats as blank.
				return StringUtils.newString(bytes, request.getCharset());
			}
			return null;
		}, res -> {
			throw new RuntimeException("error http code detect");
		});
	}
	
	public Object download(HttpRequest request, File dirPath) {
	    HttpFileResponse httpFileResponse = executeProxy.download(request, dirPath);
	    return httpFileResponse.body();
	}

	public <T> T execute(HttpRequest request, Function<byte[], T> responseFun) {
		return this.execute(request, responseFun, res -> {
			throw new RuntimeException("error http code detect");
		});
	}
	
	public <T> T execute(HttpRequest request, Function<byte[], T> responseFun, Function<HttpResponse, T> errorHttpCodeHandler) {
		Objects.requireNonNull(executeProxy);
	    HttpResponse response = executeProxy.execute(request);
	    if (response.code() == 200) {
	        return responseFun.apply(response.body());
	    }
	    return errorHttpCodeHandler.apply(response);
	}
}
