/*
 * Builds a GET URL from the server system property, the path, the caller's params, the SDK's
 * secret key and the env. It sends the request through HttpRequest and decodes the JSON body into
 * an AdApiResponse. Every exception becomes a response with status and code -1 and the exception
 * text as its message.
 */
package util;

import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.common.constant.Constants;

import config.AdApiConfig;
import network.AdApiResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests the ad server: one GET with the caller's params plus the secret key and the env. It
 * never throws: a network or parse failure comes back as a failed response with its reason.
 */
public final class AdApiClient {

    private static final String TAG = "ggsdk-api";

    private AdApiClient() {
    }

    public static AdApiResponse request(String path, Map<String, String> params) {
        try {
            String server = AdApiConfig.serverUrl();
            // With no server set, the call returns at once and makes no request.
            if (TextUtils.isEmpty(server)) {
                return new AdApiResponse(-1, -1, "ad server is not set: " + AdApiConfig.SERVER_PROPERTY, null);
            }
            // The path is joined to the server string as it is, so the server value needs no
            // trailing slash.
            Uri.Builder builder = Uri.parse(server + path).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            // key and env are added after the caller's params; a caller param with the same name
            // would appear twice in the query.
            builder.appendQueryParameter("key", MiGlobalGameSdk.getSecretKey());
            builder.appendQueryParameter("env", MiGlobalGameSdk.isSandbox() ? Constants.ENV_SANDBOX : Constants.ENV_PRODUCT);
            HttpRequest.Response http = HttpRequest.get(builder.build().toString());
            // A non-200 reply with a JSON body is still parsed; isSuccess checks both the status
            // and the code. A body without "code" throws and ends in the catch.
            JSONObject json = new JSONObject(new String(http.body, StandardCharsets.UTF_8));
            return new AdApiResponse(http.status, json.getInt("code"), json.optString("message"), json.opt("data"));
        } catch (Exception e) {
            AdLog.error(TAG, "request " + path + " failed", e);
            return new AdApiResponse(-1, -1, e.toString(), null);
        }
    }
}
