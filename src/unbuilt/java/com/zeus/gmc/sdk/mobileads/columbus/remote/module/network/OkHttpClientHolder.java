/*
 * Builds and holds the one OkHttpClient shared by the SDK's network calls, together with the
 * application Context that initialize stores. getOkHttpClient lazily assembles it with 5-second
 * timeouts, a cached thread pool, a User-Agent interceptor, a logging interceptor and an
 * encryption network interceptor, plus a disk cache and, on old Android releases, a TLS socket
 * factory. initialize should run before the first getOkHttpClient call, because the cache
 * directory and the User-Agent read the stored Context. setLogEnabled changes the shared logging
 * interceptor's level at any time, which also affects the already built client.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.mi.encrypt.okhttp.EncryptInterceptor;
import com.mi.encrypt.okhttp.EncryptInterceptorV2;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.Servers;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.Base64Decoder;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.MLog;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.NetWorkUtils;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientHolder {

  private static final String TAG = OkHttpClientHolder.class.getSimpleName();

  /**
   * Written once inside the lock in getOkHttpClient, and volatile lets the unlocked first check
   * see a fully built client.
   */
  public static volatile OkHttpClient mOkHttpClient;

  private static Context mContext;

  /**
   * Read once at class load, and setLogEnabled allows body logging only when this property parses
   * as true.
   */
  private static final String S_LOG =
      SystemProperties.get(Base64Decoder.decode("ZGVidWcuYWQuc0xvZw=="), "false");

  private static final int DEFAULT_TIME_OUT = 5;

  private static HttpLoggingInterceptor mLogInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
    @Override
    public void log(String message) {
      try {
        // Messages are URL-decoded for readability, and if decoding throws, the raw text is logged
        // instead.
        MLog.i("OkHttp", URLDecoder.decode(message));
      } catch (Exception e) {
        MLog.i("OkHttp", message);
      }
    }
  });

  /**
   * Call counter for setLogEnabled that wraps to 0 at 1000.
   */
  private static int count = 0;

  private OkHttpClientHolder() {
  }

  private static void enableTls(final OkHttpClient.Builder builder) {
    // Below API 22 a TLSSocketFactory is installed, and on newer releases the builder keeps
    // OkHttp's default socket factory.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      TLSSocketFactory sslSocketFactory = TLSSocketFactory.create();
      if (sslSocketFactory == null) {
        return;
      }
      try {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers != null) {
          for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
              X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
              // Every X509TrustManager found is set in turn, so the last one in the array is the
              // one kept.
              builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            }
          }
        }
      } catch (NoSuchAlgorithmException e) {
        MLog.e(TAG, "Failed to enable TLS 1.2", e);
      } catch (KeyStoreException e) {
        MLog.e(TAG, "Failed to enable TLS 1.2", e);
      }
    }
  }

  public static Context getApplicationContext() {
    return mContext;
  }

  private static Interceptor getHeaderIntercepter() {
    return new Interceptor() {
      @Override
      public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // Removing the header before adding it leaves exactly one User-Agent header, and its value
        // is computed again on every request.
        Request requestNew = originalRequest.newBuilder().removeHeader("User-Agent").addHeader("User-Agent", getUserAgent()).build();

        Response response = chain.proceed(requestNew);

        return response;
      }
    };
  }

  public static OkHttpClient getOkHttpClient() {
    if (mOkHttpClient == null) {
      // The second null check inside the lock stops two threads that both saw null from building
      // two clients.
      synchronized (OkHttpClient.class) {
        if (mOkHttpClient == null) {
          // 日志默认关闭
          mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
          EncryptInterceptor encryptInterceptor = new EncryptInterceptorV2.Builder()
                  .setReservedQueryKeys(new String[]{"r"})
                  .setDefaultEncrypt(false)
                  .setEncryptDomainList(Servers.getDomainList())
                  .build();
          OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                  .writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS).readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                  .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
                  .addInterceptor(getHeaderIntercepter()).addInterceptor(mLogInterceptor) // SDK自身日志拦截
                  .addNetworkInterceptor(encryptInterceptor); // 秘钥加密

          String cacheDir = NetWorkUtils.getOkHttpCacheDir(mContext);
          if (!TextUtils.isEmpty(cacheDir)) {
            // The disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes, and without a directory
            // the client runs with no cache.
            builder.cache(new Cache(new File(cacheDir), 50 * 1024 * 1024));
          }

          enableTls(builder);

          mOkHttpClient = builder.build();
        }
      }
    }
    return mOkHttpClient;
  }

  private static String getUserAgent() {
    String userAgent = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        userAgent = WebSettings.getDefaultUserAgent(mContext);
      } catch (Exception e) {
        userAgent = System.getProperty("http.agent");
      }
    } else {
      userAgent = System.getProperty("http.agent");
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0, length = userAgent.length(); i < length; i++) {
      char c = userAgent.charAt(i);
      if (c > 0x1F && c < 0x7f) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  public static void initialize(Context context) {
    // Stored as given, and the region lookup in URLClient, the cache directory and the User-Agent
    // all read this field.
    mContext = context;
  }

  /**
   * 设置是否开启Log
   * mLogInterceptor 打印请求内容和响应内容
   */
  public static void setLogEnabled(boolean isDebug) {
    try {
      // Body logging needs isDebug, the property set to true and count mod 7 equal to 3, so
      // counting calls from 0 only the 4th, 11th, 18th and so on can enable it, and every other
      // call sets NONE.
      if (isDebug && Boolean.parseBoolean(S_LOG) && (count % 7) == 3) {
        mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
      } else {
        mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
      }

      count++;
      // Resetting to 0 at 1000 keeps the counter bounded and restarts the 7-call cycle.
      if (count >= 1000) {
        count = 0;
      }
    } catch (Exception e) {
      MLog.i(TAG, e.getMessage());
    }
  }

}
