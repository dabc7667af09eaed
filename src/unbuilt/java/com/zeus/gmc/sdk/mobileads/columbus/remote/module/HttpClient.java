/*
 * Base type for request executors, with a shared 30-second default timeout in milliseconds.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.TimeUtils;

public abstract class HttpClient {

  protected static final int DEFAULT_TIME_OUT = 30 * TimeUtils.ONE_SECOND_IN_MS;

  public HttpClient() {
  }

  public abstract HttpResponse performRequest(final HttpRequest req);

}
