/*
 * Returns the Google advertising ID from SharedPreferences while its stored fetch time is under 24
 * hours old. Otherwise it returns the stored or in-memory value and schedules a refresh on a
 * background executor. requestAdvertisingId queries Play Services and writes both the ID and an
 * epoch-seconds timestamp back to preferences, so the next getGaid call after it finishes sees the
 * fresh ID. Because the fetch is asynchronous, a caller that triggers a refresh still gets the
 * older value, or DEFAULT_GAID when nothing was stored.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.SharedPreferencesUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.thread.ThreadHelper;

import java.io.IOException;

public class AdvertisingIdUtil {
    private static final String DEFAULT_GAID = "00000000-0000-0000-0000-000000000000";
    private static String sGaid;
    /**
     * Preference key holding the time of the last successful fetch, in seconds.
     */
    private static String KEY_Time = "KEY_Time";

    /**
     * Passes a null context, so any fetch falls back to ContextProvider.
     */
    public static String getGaid() {
        return getGaid(null);
    }

    private static void requestAdvertisingId(Context context) {
        // If neither context is available, nothing is fetched and the cached values stay as they
        // were.
        if (context == null) {
            context = ContextProvider.INSTANCE.getContext();
        }
        if (context == null) {
            return;
        }
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                sGaid = adInfo.getId();
                // 缓存GAID
                SharedPreferencesUtils.getInstance().put("AdvertisingId", sGaid);
                // 保存时间戳
                long time = (System.currentTimeMillis() / 1000);
                // Written only after a non-null result, so a failed fetch keeps the old timestamp
                // and the next getGaid call schedules another attempt.
                SharedPreferencesUtils.getInstance().put(KEY_Time, time);
            }
        } catch (IOException e) {
            // Each failure is printed and swallowed; this method does not retry.
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String getGaid(final Context context) {
        //24小时
        long currentTime = System.currentTimeMillis() / 1000;
        long oldTime = SharedPreferencesUtils.getInstance().getLong(KEY_Time);
        // Example: with oldTime 1,000,000 the limit is 1,086,400, so a currentTime of 1,086,401
        // sets update to true.
        boolean update = currentTime > oldTime + 24 * 60 * 60;
        // 尝试从SharedPreferences加载
        String cachedGaid = SharedPreferencesUtils.getInstance().getString("AdvertisingId", DEFAULT_GAID);
        // Fast path: a real ID is stored and it is less than 24 hours old.
        if (!DEFAULT_GAID.equals(cachedGaid) && !update) {
            return cachedGaid;
        }
        // 尝试从内存缓存加载
        if (sGaid == null || sGaid.isEmpty() || update) {
            // 尝试从SharedPreferences加载
            sGaid = SharedPreferencesUtils.getInstance().getString("AdvertisingId", DEFAULT_GAID);
            // Schedules a fetch when nothing is stored or the stored value is stale; this call
            // returns the preference value, not the fetched one.
            if (DEFAULT_GAID.equals(sGaid) || update) {
                // 异步获取GAID
                ThreadHelper.CACHED_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        requestAdvertisingId(context);
                    }
                });
            }
        }
        return sGaid;
    }
}
