/*
 * Configures OkHttp-based proxies and supplies the signing interceptor that guards their traffic.
 * newProxy builds an OkHttpClient with the builder's write and read timeouts and registers each
 * interceptor in the order it was added. SignInterceptor signs every non-empty request body into a
 * header and checks that header on each reply, using sgsSignatureFun and sgsVerifySignFun unless
 * other functions are given. Replies without a signature pass only when their JSON head carries an
 * exempt code, and attachment replies skip the checks.
 */
package com.evdatro.gateway.sdk.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdatro.gateway.sdk.cert.Cert;
import com.evdatro.gateway.sdk.client.proxy.ExecuteProxy;
import com.evdatro.gateway.sdk.client.proxy.OkHttpExecuteProxy;
import com.evdatro.gateway.sdk.misc.util.RsaUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpClientConfig
  implements ClientConfig
{
  private static final Logger LOG = LoggerFactory.getLogger(OkHttpClientConfig.class);
  private long writeTimeout;
  private long readTimeout;
  private ApiConfig apiConfig;
  private List<Interceptor> interceptors;
  /**
   * Head codes for which an unsigned reply is accepted; notSignCode also accepts any code starting
   * with 58.
   */
  private static final List<String> codeList = Arrays.asList("500", "400", "402", "403", "404", "504", "601");

  @Override
  public ExecuteProxy newProxy()
  {
    // Timeouts are applied as milliseconds, and interceptors run in list order as application
    // interceptors.
    OkHttpClient.Builder builder = new OkHttpClient.Builder().writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS).readTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
    for (Interceptor interceptor : this.interceptors) {
      builder.addInterceptor(interceptor);
    }

    return new OkHttpExecuteProxy(builder.build(), this.apiConfig);
  }

  /**
   * Holds the signing cert and the two functions. cert is not null-checked, but the default
   * functions read keys from it on every call.
   */
  public static class SignInterceptor
    implements Interceptor
  {
    private Cert cert;
    private String headerName;
    private BiFunction<byte[], Cert, String> signatureFun;
    private BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun;
    private static final String DEFAULT_HEADER_NAME = "sign";

    public SignInterceptor(Cert cert)
    {
      this(DEFAULT_HEADER_NAME, OkHttpClientConfig.sgsSignatureFun, OkHttpClientConfig.sgsVerifySignFun, cert);
    }

    public SignInterceptor(String headerName, Cert cert) {
      this(headerName, OkHttpClientConfig.sgsSignatureFun, OkHttpClientConfig.sgsVerifySignFun, cert);
    }

    public SignInterceptor(BiFunction<byte[], Cert, String> signatureFun, BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun, Cert cert)
    {
      this(DEFAULT_HEADER_NAME, signatureFun, verifySignFun, cert);
    }

    public SignInterceptor(String headerName, BiFunction<byte[], Cert, String> signatureFun, BiFunction<Pair<String, String>, Cert, Boolean> verifySignFun, Cert cert) {
      this.headerName = Objects.requireNonNull(headerName);
      this.signatureFun = Objects.requireNonNull(signatureFun);
      this.verifySignFun = Objects.requireNonNull(verifySignFun);
      this.cert = cert;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
      Request request = chain.request();
      RequestBody body = request.body();
      Buffer buffer = new Buffer();
      // Only a body with a known positive length is signed. A null body, an empty one, or one
      // whose length is unknown (-1) goes out without the header.
      if (body != null && body.contentLength() > 0L) {
        try {
          // Writing the body into a buffer gives the exact bytes that are sent, so the signature
          // covers them; header() then replaces any existing value.
          body.writeTo(buffer);
        } catch (IOException e) {
          throw new IllegalArgumentException("Body to buffer error", e);
        }
        byte[] bytes = buffer.readByteArray();
        Request.Builder builder = request.newBuilder();
        String requestSign = this.signatureFun.apply(bytes, this.cert);
        builder.header(this.headerName, requestSign);
        request = builder.build();
      }
      Response response = chain.proceed(request);
      // The reply signature is read from the same header name used for the request.
      String sign = response.header(this.headerName);
      String disposition = response.header("Content-Disposition");
      // Attachment replies are returned untouched and unverified, so download can still stream the
      // file.
      if (StringUtils.isNotBlank(disposition)) {
        return response;
      }

      // string() consumes the body, which is why a new body is built from the text before
      // returning.
      String responseBody = response.body().string();
      if (StringUtils.isNotBlank(sign)) {
        // A failed check throws IllegalArgumentException from Validate.isTrue, and the reply never
        // reaches the proxy.
        boolean result = this.verifySignFun.apply(Pair.of(responseBody, sign), this.cert);
        Validate.isTrue(result, "verify sign failed");
      } else {
        // An unsigned reply must be a JSON object holding a head object whose code is exempt. Head
        // code 5801 or 404 passes; 200 or a missing code fails with sign is null.
        JSONObject jsonObject = (JSONObject)JSON.parse(responseBody);
        JSONObject head = (JSONObject)jsonObject.get("head");
        Validate.isTrue(Objects.nonNull(head) && notSignCode(head.getString("code")), "sign is null");
      }

      MediaType mediaType = response.body().contentType();
      // Rebuilds the reply around the text already read, keeping the original content type.
      return response.newBuilder().body(ResponseBody.create(mediaType, responseBody)).build();
    }

    /**
     * A null code fails both checks and returns false.
     */
    private boolean notSignCode(String code) {
      if (StringUtils.startsWith(code, "58")) {
        return true;
      }
      return OkHttpClientConfig.codeList.contains(code);
    }
  }

  /**
   * Defaults to 10-second write and read timeouts and no interceptors.
   */
  public static class Builder
  {
    private long writeTimeout = 10000L;
    private long readTimeout = 10000L;
    private ApiConfig apiConfig;
    private List<Interceptor> interceptors = new ArrayList<>();

    public Builder writeTimeout(long timeout, TimeUnit unit) {
      // Stores the value returned by ClientConfig.checkDuration, which newProxy then treats as
      // milliseconds.
      this.writeTimeout = ClientConfig.checkDuration("writeTimeout", timeout, unit);
      return this;
    }

    public Builder readTimeout(long timeout, TimeUnit unit) {
      this.readTimeout = ClientConfig.checkDuration("readTimeout", timeout, unit);
      return this;
    }

    public Builder apiConfig(ApiConfig apiConfig) {
      this.apiConfig = apiConfig;
      return this;
    }

    public Builder interceptor(Interceptor interceptor) {
      this.interceptors.add(interceptor);
      return this;
    }

    public OkHttpClientConfig build() {
      OkHttpClientConfig config = new OkHttpClientConfig();
      config.writeTimeout = this.writeTimeout;
      config.readTimeout = this.readTimeout;
      // A missing ApiConfig fails here with NullPointerException. The builder's own interceptor
      // list is handed over, so interceptors added to the builder after build still appear in
      // later newProxy calls.
      config.apiConfig = Objects.requireNonNull(this.apiConfig);
      config.interceptors = this.interceptors;
      return config;
    }
  }

  /**
   * Signs the raw request bytes with the cert's merchant private key via RsaUtil and returns the
   * Base64 text placed in the header. A bad key becomes IllegalArgumentException.
   */
  static BiFunction<byte[], Cert, String> sgsSignatureFun = (body, cert) -> {
    try {
      return RsaUtil.signAsBase64(body, cert.getMerchantPrivateKey());
    } catch (InvalidKeyException e) {
      throw new IllegalArgumentException("Please check your merchant private key", e);
    } catch (SignatureException e) {
      throw new RuntimeException(e);
    }
  };

  /**
   * Verifies the reply text, read as UTF-8, against the header value using the public key the cert
   * provides. Key and signature errors become unchecked exceptions.
   */
  static BiFunction<Pair<String, String>, Cert, Boolean> sgsVerifySignFun = (body, cert) -> {
    try {
      return RsaUtil.verifySign(body.getLeft(), Charset.forName("UTF-8"), body.getRight(), cert.getPaybyPublicKey());
    } catch (InvalidKeyException e) {
      throw new IllegalArgumentException("Please check your merchant private key", e);
    } catch (SignatureException e) {
      throw new RuntimeException(e);
    }
  };
}
