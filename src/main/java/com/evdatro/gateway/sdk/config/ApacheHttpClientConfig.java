/*
 * Builds ApacheHttpExecuteProxy instances from timeouts and an ApiConfig set through the nested
 * Builder. Each newProxy call creates a new HttpClient with its own pooled connection manager,
 * whose pool sizes follow the processor count. The client's socket registry serves plain http, and
 * serves https through an SSLContext initialised with the JVM's default key and trust material.
 */
package com.evdatro.gateway.sdk.config;

import com.evdatro.gateway.sdk.client.proxy.ApacheHttpExecuteProxy;
import com.evdatro.gateway.sdk.client.proxy.ExecuteProxy;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpClientConfig
  implements ClientConfig
{
  private static final Logger LOG = LoggerFactory.getLogger(ApacheHttpClientConfig.class);

  /**
   * The three timeouts are milliseconds narrowed to int in getRequestConfig. The default -1 is
   * Apache HttpClient's negative value for undefined, so the system default applies.
   */
  private long requestTimeout = -1L;

  private long connectionTimeout = -1L;

  private long socketTimeout = -1L;

  private ApiConfig apiConfig;

  @Override
  public ExecuteProxy newProxy()
  {
    HttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig()).setConnectionManager(getConnectionManager()).build();

    // Every call yields a separate client and pool; nothing is shared between proxies except the
    // ApiConfig.
    return new ApacheHttpExecuteProxy(httpClient, this.apiConfig);
  }

  RequestConfig getRequestConfig()
  {
    return RequestConfig.custom()
      .setConnectionRequestTimeout((int)this.requestTimeout)
      .setConnectTimeout((int)this.connectionTimeout)
      .setSocketTimeout((int)this.socketTimeout)
      .build();
  }

  HttpClientConnectionManager getConnectionManager() {
    int core = Runtime.getRuntime().availableProcessors();
    Registry<ConnectionSocketFactory> registry = getRegistry();
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
    // Pool sizes scale with processors: 8 cores give 4 per route and 16 in total, while 1 core
    // gives 2 per route and 2 in total because the per-route floor is 2.
    manager.setDefaultMaxPerRoute(Math.max(core / 2, 2));
    manager.setMaxTotal(core * 2);
    return manager;
  }

  Registry<ConnectionSocketFactory> getRegistry() {
    return RegistryBuilder.<ConnectionSocketFactory>create()
      .register("http", PlainConnectionSocketFactory.getSocketFactory())
      .register("https", new SSLConnectionSocketFactory(getSslContext()))
      .build();
  }

  SSLContext getSslContext() {
    try {
      SSLContext sslContext = SSLContext.getInstance("SSL");
      // Passing null key and trust managers makes init use the JVM's default ones.
      sslContext.init(null, null, new SecureRandom());
      return sslContext;
    } catch (NoSuchAlgorithmException e) {
      LOG.error("No such algorithm exception", e);
      throw new IllegalArgumentException("No such algorithm: SSL");
    } catch (KeyManagementException e) {
      LOG.error("No such algorithm exception", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Collects timeouts and the ApiConfig; any timeout left unset stays -1.
   */
  public static final class Builder
  {
    private static Logger LOG = LoggerFactory.getLogger(ApacheHttpClientConfig.class);

    private long requestTimeout = -1L;

    private long connectionTimeout = -1L;

    private long socketTimeout = -1L;

    private ApiConfig apiConfig;

    public static Builder builder()
    {
      return new Builder();
    }

    public Builder requestTimeout(long requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder connectionTimeout(long connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
    }

    public Builder socketTimeout(long socketTimeout) {
      this.socketTimeout = socketTimeout;
      return this;
    }

    public Builder apiConfig(ApiConfig apiConfig) {
      this.apiConfig = apiConfig;
      return this;
    }

    /**
     * Copies all four values into a new config. apiConfig is not checked here, so a null one
     * reaches the proxy, whose getUrl reads its domain on each request.
     */
    public ApacheHttpClientConfig build() {
      ApacheHttpClientConfig apacheHttpClientConfig = new ApacheHttpClientConfig();
      apacheHttpClientConfig.connectionTimeout = this.connectionTimeout;
      apacheHttpClientConfig.socketTimeout = this.socketTimeout;
      apacheHttpClientConfig.requestTimeout = this.requestTimeout;
      apacheHttpClientConfig.apiConfig = this.apiConfig;
      return apacheHttpClientConfig;
    }
  }
}
