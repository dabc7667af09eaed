/*
 * Runs an HttpRequest through OkHttp and wraps a successful reply in an HttpResponse.
 * performRequest calls interceptOk with the 30-second default. interceptOk derives a client from
 * the shared OkHttpClientHolder client, appends the region as query parameter "r" and copies the
 * headers. For POST it builds a form body through postForOk, and otherwise it sends a plain GET.
 * It returns the body stream only for HTTP 200, and any other status or any exception yields null.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.network.OkHttpClientHolder;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.AndroidUtils;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.MLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class URLClient extends HttpClient {

  private static final String TAG = URLClient.class.getSimpleName();

  public URLClient() {
    super();
  }

  private void postForOk(Request.Builder builder, HttpRequest req) throws Exception {
    FormBody.Builder formBuilder = new FormBody.Builder();
    List<KeyValuePair> lst = req.getPostQuery();
    if (lst != null && lst.size() > 0) {
      for (int i = 0; i < lst.size(); i++) {
        KeyValuePair pair = lst.get(i);
        // Pairs that are null or have an empty name or value are dropped, and a null or empty list
        // still posts an empty form.
        if (pair != null && !TextUtils.isEmpty(pair.getName()) && !TextUtils.isEmpty(pair.getValue())) {
          formBuilder.add(pair.getName(), pair.getValue());
        }
      }
    }
    builder.post(formBuilder.build());
  }

  public HttpResponse interceptOk(HttpRequest req, int timeout) {
    HttpResponse resp = null;
    String url = req.buildFullUrl();
    Response response = null;
    try {

      // newBuilder keeps the shared client's connection pool, dispatcher, interceptors and cache,
      // and only the timeouts change, from 5 seconds to the given milliseconds.
      OkHttpClient.Builder fBuilder = OkHttpClientHolder.getOkHttpClient().newBuilder();

      OkHttpClient client =
          fBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).build();

      // HttpUrl.parse returns null for a malformed URL, so the resulting exception is caught below
      // and null is returned.
      HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();

      // 参数增加region字段
      String region = AndroidUtils.getRegion(OkHttpClientHolder.getApplicationContext());
      // The encrypt interceptor built in OkHttpClientHolder lists "r" as a reserved query key.
      httpUrlBuilder.addQueryParameter("r", region);

      Request.Builder builder = new Request.Builder();

      builder.url(httpUrlBuilder.build());

      List<KeyValuePair> headerList = req.getHeaders();
      if (null != headerList) {
        for (KeyValuePair pair : headerList) {
          builder.addHeader(pair.getName(), pair.getValue());
        }
      }

      if (req.getMethod() == HttpRequest.Method.POST) {
        postForOk(builder, req);
      } else {
        builder.get();
      }

      response = client.newCall(builder.build()).execute();

      if (null != response && response.code() == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = response.body().byteStream();

        String contentEncoding = null;

        contentEncoding = response.header("Content-Encoding");
        if (!TextUtils.isEmpty(contentEncoding)) {
          contentEncoding = contentEncoding.toLowerCase(Locale.getDefault());
          // Matching is by substring after lowercasing, so both "GZIP" and "x-gzip" select
          // decompression.
          if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.indexOf("gzip") >= 0) {
            inputStream = new GZIPInputStream(response.body().byteStream());
          }
        }

        // The response is left open here because the caller receives its stream and closing that
        // stream is what releases the connection.
        resp = new HttpResponse(response.code(), response.body().contentLength(), inputStream);
      } else if (null != response) {
        // nothing is handed on, so the connection is released here
        response.close();
      }
    } catch (Exception e) {
      MLog.e(TAG, "performRequest", e);
      if (null != response) {
        response.close();
      }
    }
    return resp;
  }

  @Override
  public HttpResponse performRequest(HttpRequest req) {
    return interceptOk(req, DEFAULT_TIME_OUT);
  }

}
