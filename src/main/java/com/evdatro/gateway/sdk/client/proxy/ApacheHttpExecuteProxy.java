/*
 * Sends an HttpRequest through an Apache HttpClient and turns the reply into an HttpResponse.
 * execute first maps the request method to an Apache request object; getApacheHttpRequest does
 * this, with getFromRequest choosing POST or PUT. It then aims the request at the configured
 * domain plus the request's api path (getUrl) and adds the caller's headers followed by the fixed
 * headers from ApiConfig. Finally it reads the whole reply body and its sign header. This proxy
 * does not support file downloads.
 */
package com.evdatro.gateway.sdk.client.proxy;

import com.evdatro.gateway.openapi.constant.Method;
import com.evdatro.gateway.sdk.client.HttpFileResponse;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.client.HttpResponse;
import com.evdatro.gateway.sdk.config.ApiConfig;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

public class ApacheHttpExecuteProxy
  implements ExecuteProxy
{
  private ApiConfig apiConfig;
  private HttpClient httpClient;

  public ApacheHttpExecuteProxy(HttpClient httpClient, ApiConfig apiConfig)
  {
    this.apiConfig = apiConfig;
    this.httpClient = httpClient;
  }

  /**
   * SneakyThrows lets the IOException from the client or the body read escape undeclared. The
   * whole entity is read into memory. A reply with no entity gives an empty array, and a missing
   * sign header gives an empty string rather than null.
   */
  @Override
  @SneakyThrows
  public HttpResponse execute(HttpRequest request)
  {
    HttpRequestBase httpRequest = getApacheHttpRequest(request);
    addHeader(httpRequest, request.getHeaders());
    org.apache.http.HttpResponse response = this.httpClient.execute(httpRequest);
    byte[] bytes = response.getEntity() != null ? IOUtils.toByteArray(response.getEntity().getContent()) : new byte[0];
    Header signHeader = response.getFirstHeader("sign");
    String sign = signHeader != null ? signHeader.getValue() : "";
    return new HttpResponse(response.getStatusLine().getStatusCode(), bytes, sign);
  }

  private HttpRequestBase getApacheHttpRequest(HttpRequest request)
  {
    HttpRequestBase httpRequest = null;
    Method method = request.getMethod();
    // Only POST and PUT carry a body, typed with the request's media type string. GET and DELETE
    // are sent without one, and any other method ends in UnsupportedOperationException.
    if (method == Method.POST || method == Method.PUT) {
      HttpEntityEnclosingRequestBase enclosingRequest = getFromRequest(request);
      ContentType contentType = ContentType.create(request.getMediaType());
      enclosingRequest.setEntity(new ByteArrayEntity(request.getBody(), contentType));
      httpRequest = enclosingRequest;
    }
    if (method == Method.GET) {
      httpRequest = new HttpGet();
    }
    if (method == Method.DELETE) {
      httpRequest = new HttpDelete();
    }
    if (httpRequest == null) {
      throw new UnsupportedOperationException();
    }
    // URI.create rejects a malformed domain or api path with IllegalArgumentException.
    URI uri = URI.create(getUrl(request.getApi()));
    httpRequest.setURI(uri);
    return httpRequest;
  }

  private HttpEntityEnclosingRequestBase getFromRequest(HttpRequest request)
  {
    HttpEntityEnclosingRequestBase enclosingRequest = null;
    if (request.getMethod() == Method.POST)
      enclosingRequest = new HttpPost();
    else if (request.getMethod() == Method.PUT) {
      enclosingRequest = new HttpPut();
    }
    return enclosingRequest;
  }

  /**
   * Headers are added, not replaced, so a name present both in the request and in the fixed
   * headers is sent twice, with the request value first. A null list on either side counts as
   * empty.
   */
  void addHeader(HttpRequestBase requestBase, List<Pair<String, String>> headers) {
    List<Pair<String, String>> all = new ArrayList<>();
    all.addAll(ObjectUtils.defaultIfNull(headers, Collections.emptyList()));
    all.addAll(ObjectUtils.defaultIfNull(this.apiConfig.getFixHeaders(), Collections.emptyList()));
    for (Pair<String, String> pair : all) {
      requestBase.addHeader(pair.getLeft(), pair.getRight());
    }
  }

  private String getUrl(String api)
  {
    String domain = this.apiConfig.getDomain();
    StringBuilder sb = new StringBuilder(domain);
    if (!domain.endsWith("/"))
      sb.append("/");
    sb.append(api);
    return sb.toString();
  }

  /**
   * Downloads always fail here with UnsupportedOperationException; only the OkHttp proxy writes
   * files.
   */
  @Override
  public HttpFileResponse download(HttpRequest request, File filePath)
  {
    throw new UnsupportedOperationException();
  }
}
