/*
 * Contract each HTTP backend implements: execute returns status, body and signature, and download
 * saves a returned file under a directory.
 */
package com.evdatro.gateway.sdk.client.proxy;

import com.evdatro.gateway.sdk.client.HttpFileResponse;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.client.HttpResponse;

import java.io.File;

public interface ExecuteProxy
{
  HttpResponse execute(HttpRequest request);

  HttpFileResponse download(HttpRequest request, File filePath);
}
