package com.evdatro.gateway.sdk.client.proxy;

import com.evdatro.gateway.sdk.client.HttpFileResponse;
import com.evdatro.gateway.sdk.client.HttpRequest;
import com.evdatro.gateway.sdk.client.HttpResponse;

import java.io.File;

public abstract interface ExecuteProxy
{
  public abstract HttpResponse execute(HttpRequest request);

  public abstract HttpFileResponse download(HttpRequest request, File filePath);
}
