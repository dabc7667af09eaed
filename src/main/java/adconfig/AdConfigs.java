/*
 * Holds the config model, a static holder for the last config that loaded, and an AsyncTask that
 * fetches it. The task requests the config path in the background. On the main thread it stores a
 * successful result in AdConfigState and then tells the optional listener which way the load went.
 */
package adconfig;

import android.os.AsyncTask;

import com.xiaomi.ggsdk.AdConfigListener;

import config.AdApiConfig;
import network.AdApiResponse;

import org.json.JSONObject;

import util.AdApiClient;
import util.AdLog;

/**
 * The ad config that the server gives (ads enabled, hours a square ad stays cached), its holder
 * and its load task.
 */
public final class AdConfigs {

    private static final String TAG = "ggsdk-config";

    private AdConfigs() {
    }

    public static final class AdConfig {
        public final boolean enabled;
        public final long cacheHours;

        public AdConfig(boolean enabled, long cacheHours) {
            this.enabled = enabled;
            this.cacheHours = cacheHours;
        }
    }

    /**
     * config stays null until a load succeeds.
     */
    public static final class AdConfigState {
        /**
         * volatile so that a config written on the main thread is seen by readers on other
         * threads.
         */
        public static volatile AdConfig config;

        private AdConfigState() {
        }

        public static AdConfig getConfig() {
            return config;
        }
    }

    /**
     * Requests the config in the background; the listener hears on the main thread.
     */
    public static class AdConfigLoadTask extends AsyncTask<Void, Void, AdConfig> {
        private final AdConfigListener mListener;

        public AdConfigLoadTask(AdConfigListener listener) {
            mListener = listener;
        }

        @Override
        protected AdConfig doInBackground(Void... voids) {
            // A null params map means the query carries only the key and env that AdApiClient
            // adds.
            AdApiResponse resp = AdApiClient.request(AdApiConfig.CONFIG_PATH, null);
            if (!resp.isSuccess() || !(resp.data instanceof JSONObject)) {
                AdLog.warn(TAG, "load ad config failed: " + resp);
                return null;
            }
            JSONObject data = (JSONObject) resp.data;
            // Missing fields fall back to false and 0, so a reply without "enabled" counts as ads
            // disabled.
            return new AdConfig(data.optBoolean("enabled"), data.optLong("cacheHours"));
        }

        @Override
        protected void onPostExecute(AdConfig config) {
            // A failed load keeps the previous config instead of clearing it.
            if (config != null) {
                AdConfigState.config = config;
            }
            if (mListener == null) {
                return;
            }
            if (config != null) {
                mListener.onAdConfigLoadSuccess();
            } else {
                mListener.onAdConfigLoadFailed();
            }
        }
    }
}
