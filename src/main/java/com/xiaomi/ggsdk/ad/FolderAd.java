/*
 * Loads and shows a folder-style ad listing every returned game that is not installed. load runs
 * FolderAdLoadTask on the thread pool: it requests ad position 1, drops installed packages and
 * prefetches each remaining icon with Glide. Only when all of those succeed does it store the list
 * in loadedApps. onPostExecute hands that list to the FolderAd, marks it ready and notifies the
 * AdListener. show, allowed only once ready, adds a FolderAdEntryView to the container and gives
 * it the list; hide removes it.
 */
package com.xiaomi.ggsdk.ad;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.xiaomi.ggsdk.ad.ui.FolderAdEntryView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.GameItem;
import stats.AdTracker;
import config.AdApiConfig;
import network.AdApiResponse;
import util.AdApiClient;
import util.AdJsonParser;
import util.AdLog;
import util.InstalledApps;

import org.json.JSONArray;

@Keep
public class FolderAd {
    private static final String TAG = "ggsdk-folderad";

    /**
     * Holds the Activity given to the constructor, which is why show can cast the context back to
     * Activity.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Set by loadAndShow so a successful load calls show at once; hide clears it.
     */
    private boolean mAutoShow = false;
    private AdListener mListener;
    private ViewGroup mContainer;
    /**
     * Set true only by a successful load and not reset by hide, so show can run again after hide.
     */
    private boolean mIsReady = false;
    /**
     * Games not installed at load time, in response order; show passes them to the entry view.
     */
    private List<GameItem> mApps;
    private View mAdView;

    public FolderAd(Activity activity, ViewGroup container, AdListener adListener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        // hold weak reference of activity avoid memory leakage
        mWeakContext = new WeakReference<>(activity);
        mContainer = container;
        mListener = adListener;
    }

    private boolean isActivityAlive() {
        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    /**
     * When the activity is already collected, it fails at once through the listener; otherwise
     * each call starts an independent task.
     */
    public void load() {
        Context context = mWeakContext.get();
        if (context == null) {
            if (mListener != null) {
                mListener.onAdLoadFailed("Context is null");
            }
            return;
        }
        new FolderAdLoadTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadAndShow() {
        mAutoShow = true;
        load();
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Throws before a successful load. It returns with no callback when the activity is dead or a
     * view is already present.
     */
    public void show() {
        if (!mIsReady) {
            throw new IllegalStateException("Make sure ad is ready first!");
        }
        final Context context = mWeakContext.get();
        if (!isActivityAlive()) {
            return;
        }
        if (mAdView != null) {
            return;
        }
        FolderAdEntryView adView = new FolderAdEntryView(context);
        mAdView = adView;
        mContainer.addView(adView);
        // Every click only forwards onAdClick to the listener.
        adView.show((Activity) context, mApps, view -> {
            if (mListener != null) {
                mListener.onAdClick();
            }
        });
        // Fires only after the entry view has been added and given the game list.
        if (mListener != null) {
            mListener.onAdPresent();
        }
    }

    /**
     * Only an attached view is removed and reported through onAdDismiss; clearing mAutoShow keeps
     * a pending load from showing itself.
     */
    public void hide() {
        if (mAdView != null) {
            if (mAdView.getParent() != null) {
                mContainer.removeView(mAdView);
                if (mListener != null) {
                    mListener.onAdDismiss();
                }
            }
            mAdView = null;
        }
        if (mAutoShow) {
            mAutoShow = false;
        }
    }

    /**
     * Background loader whose public fields carry the outcome: loadedApps is set only when every
     * step succeeds, and errorMessage explains any failure.
     */
    public static class FolderAdLoadTask extends AsyncTask<Void, Void, Void> {

        public final WeakReference<Context> contextRef;
        public List<GameItem> loadedApps;
        public final FolderAd owner;
        public String errorMessage;

        public FolderAdLoadTask(Context context, final FolderAd owner) {
            this.contextRef = new WeakReference<>(context);
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Position 1 is what this folder ad sends; CardAd sends 0 to the same path.
            final int position = 1;
            Map<String, String> params = new HashMap<>();
            params.put("position", String.valueOf(position));
            String locale = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(locale)) {
                params.put("lang", locale);
            }
            AdApiResponse apiResp = AdApiClient.request(AdApiConfig.GAMES_AD_PATH, params);
            // On a failed response, the server's message becomes the error passed to
            // onAdLoadFailed.
            if (!apiResp.isSuccess()) {
                String msg = "request folder ad failed! code: " + apiResp.code + ", reason: " + apiResp.message;
                AdLog.error(TAG, msg);
                errorMessage = apiResp.message;
                return null;
            }
            List<GameItem> apps;
            try {
                // A data value that isn't a JSONArray throws ClassCastException here and is
                // handled as a parse failure.
                JSONArray arr = (JSONArray) apiResp.data;
                apps = AdJsonParser.parseApps(arr);
            } catch (Exception e) {
                errorMessage = "Parse response json failed!";
                AdLog.error(TAG, errorMessage, e);
                return null;
            }
            if (apps.isEmpty()) {
                errorMessage = "data is empty!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            // Checked after the network call, because the activity may have been collected
            // meanwhile.
            final Context context = contextRef.get();
            if (context == null) {
                errorMessage = "context is null!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            List<String> installedApps = InstalledApps.getInstalledPackages(context);
            // Keeps every game that is not installed, in response order; with A, B, C returned and
            // B installed, the list is A, C.
            List<GameItem> notInstalledApps = new ArrayList<>();
            for (GameItem app : apps) {
                boolean installed = false;
                for (String packageName : installedApps) {
                    if (TextUtils.equals(app.packageName, packageName)) {
                        installed = true;
                        break;
                    }
                }
                if (!installed) {
                    notInstalledApps.add(app);
                }
            }
            if (notInstalledApps.isEmpty()) {
                errorMessage = "no new app!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            // One request event covers the whole filtered list.
            final Map<String, Object> adParamsMap = AdTracker.listParams(notInstalledApps);
            AdTracker.track("Ad_Moregame_Request", adParamsMap);
            boolean preloadSuccess = true;
            // Icons are fetched one at a time; the first failure breaks the loop, later icons are
            // not fetched, and the whole load fails.
            for (GameItem app : notInstalledApps) {
                String src = app.iconUrl;
                FutureTarget<File> target = Glide.with(context)
                        .downloadOnly()
                        .load(src)
                        .submit(SIZE_ORIGINAL, SIZE_ORIGINAL);
                // get blocks this background thread until the download finishes or throws.
                try {
                    target.get();
                } catch (Exception e) {
                    preloadSuccess = false;
                    break;
                } finally {
                    // the icon stays in the disk cache; the request is released
                    Glide.with(context).clear(target);
                }
            }
            if (!preloadSuccess) {
                errorMessage = "ad src download failed!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            AdTracker.track("Ad_Moregame_Fill", adParamsMap);
            // Assigned last, so a non-null loadedApps means every step passed and onPostExecute
            // needs no errorMessage check.
            loadedApps = notInstalledApps;
            return null;
        }

        @Override
        public void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);
            if (owner.isActivityAlive()) {
                if (loadedApps == null) {
                    if (owner.mListener != null) {
                        owner.mListener.onAdLoadFailed(errorMessage);
                    }
                    return;
                }
                // ad load success
                owner.mApps = loadedApps;
                owner.mIsReady = true;
                if (owner.mListener != null) {
                    owner.mListener.onAdLoaded();
                }
                // Set by loadAndShow; a hide that comes before completion clears it, so the ad is
                // only marked ready.
                if (owner.mAutoShow) {
                    owner.show();
                }
            }
        }
    }
}
