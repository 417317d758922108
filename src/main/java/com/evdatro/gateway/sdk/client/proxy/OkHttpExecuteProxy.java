/*
 * Sends an HttpRequest through an OkHttpClient, whose interceptors may sign and verify traffic.
 * execute and download build the call the same way: convertBody makes a body from the request's
 * bytes and media type, getUrl joins domain and api path, addHeaders applies fixed headers then
 * request headers, and addBody sets the method. execute returns the status, body and sign header.
 * download writes an attachment to a file when the reply names one, and otherwise returns the body
 * text.
 */
package com.evdatro.gateway.sdk.client.proxy;

import com.evdatro.gateway.openapi.constant.Method;
import com.evdatro.gateway.sdk.client.HttpFileResponse;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.client.HttpResponse;
import com.evdatro.gateway.sdk.config.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpExecuteProxy
  implements ExecuteProxy
{
  /**
   * Shared empty body used when the request has no bytes, so every call can still build a
   * RequestBody.
   */
  byte[] emptyBody = new byte[0];

  private static final Logger LOG = LoggerFactory.getLogger(OkHttpExecuteProxy.class);
  private OkHttpClient client;
  private ApiConfig apiConfig;

  public OkHttpExecuteProxy(OkHttpClient client, ApiConfig apiConfig)
  {
    this.client = client;
    this.apiConfig = apiConfig;
  }

  @Override
  public HttpResponse execute(HttpRequest originRequest)
  {
    RequestBody body = convertBody(originRequest);
    Request.Builder builder = new Request.Builder();
    builder.url(getUrl(originRequest.getApi()));
    addHeaders(builder, originRequest.getHeaders());
    addBody(builder, body, originRequest.getMethod());
    try {
      // IOException from the call or from reading the body is rethrown as RuntimeException. sign
      // is null when the reply has no sign header, and bytes() reads the whole body into memory.
      Response realResponse = this.client.newCall(builder.build()).execute();
      String sign = realResponse.headers().get("sign");
      return new HttpResponse(realResponse.code(), realResponse.body().bytes(), sign);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * GET has no case, so the builder keeps its default GET method and the body built in convertBody
   * is not attached. DELETE does send the body.
   */
  private void addBody(Request.Builder builder, RequestBody body, Method method) {
    switch (method) {
    case POST:
      builder.post(body); break;
    case PUT:
      builder.put(body); break;
    case DELETE:
      builder.delete(body);
    }
  }

  private void addHeaders(Request.Builder builder, List<Pair<String, String>> headers)
  {
    // Fixed headers go first and request headers after. header() replaces earlier values, so a
    // request header overrides a fixed one of the same name.
    List<Pair<String, String>> all = new ArrayList<>();
    all.addAll(ObjectUtils.defaultIfNull(this.apiConfig.getFixHeaders(), Collections.emptyList()));
    all.addAll(ObjectUtils.defaultIfNull(headers, Collections.emptyList()));
    for (Pair<String, String> pair : all) {
      builder.header(pair.getLeft(), pair.getRight());
    }
  }

  private RequestBody convertBody(HttpRequest originRequest) {
    // MediaType.get throws IllegalArgumentException on a malformed media type string, and this
    // runs for every method, GET included.
    MediaType mediaType = MediaType.get(originRequest.getMediaType());
    return RequestBody.create(mediaType, ObjectUtils.defaultIfNull(originRequest.getBody(), this.emptyBody));
  }

  private String getUrl(String api)
  {
    String domain = this.apiConfig.getDomain();
    StringBuilder sb = new StringBuilder(domain);
    if (!domain.endsWith("/") && !api.startsWith("/")) {
      sb.append("/");
    }
    sb.append(api);
    String url = sb.toString();
    if (url.contains("sgs/api/verifySign")) {
      url = url.replace("sgs/api/verifySign", "sgs/verifySign");
    }
    return url;
  }

  @Override
  public HttpFileResponse download(HttpRequest originRequest, File filePath)
  {
    RequestBody body = convertBody(originRequest);
    Request.Builder builder = new Request.Builder();
    builder.url(getUrl(originRequest.getApi()));
    addHeaders(builder, originRequest.getHeaders());
    addBody(builder, body, originRequest.getMethod());
    try {
      Response realResponse = this.client.newCall(builder.build()).execute();
      String disposition = realResponse.header("Content-Disposition");
      // A non-blank Content-Disposition marks an attachment. Only the literal prefix attachment;
      // filename= is stripped, so a header in any other format is kept whole as the name.
      if (StringUtils.isNotBlank(disposition)) {
        disposition = disposition.replace("attachment; filename=", "");
        InputStream inStream = realResponse.body().byteStream();
        // keep only the file name so the header cannot point outside the target directory
        File file = new File(filePath, new File(disposition).getName());
        FileOutputStream fs = new FileOutputStream(file);
        int byteread = 0;
        byte[] buffer = new byte[1204];
        // Copies the stream chunk by chunk until read returns -1 at end of stream.
        while ((byteread = inStream.read(buffer)) != -1) {
          fs.write(buffer, 0, byteread);
        }
        fs.flush();
        fs.close();
        return new HttpFileResponse(realResponse.code(), file);
      }
      // Without an attachment header the body is returned as text, for example an error reply.
      return new HttpFileResponse(realResponse.code(), realResponse.body().string());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
