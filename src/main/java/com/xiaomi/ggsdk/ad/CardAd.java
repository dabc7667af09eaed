/*
 * Loads and displays a single card ad for one game that is not installed on the device. load
 * starts CardAdLoadTask on the thread pool. In the background it requests ad position 0, keeps the
 * first game whose package isn't installed and prefetches its icon with Glide. onPostExecute then
 * gives that game to the owning CardAd, marks it ready and notifies the AdListener. show must come
 * after readiness: it inflates the card into a CardAdView added to the container, and hide removes
 * it again, while tracking events record request, fill, view and click.
 */
package com.xiaomi.ggsdk.ad;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.CardAdView;

import java.io.File;
import java.lang.ref.WeakReference;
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
import util.AdJumper;
import util.AdLog;
import util.InstalledApps;

import org.json.JSONArray;

@Keep
public class CardAd {
    private static final String TAG = "ggsdk-cardad";
    /**
     * Every use checks the reference for null, because the referenced context can be collected
     * while a load is pending.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * Set by loadAndShow and read by onPostExecute to call show right after a successful load;
     * hide clears it.
     */
    private boolean mAutoShow = false;
    private AdListener mListener;
    private ViewGroup mContainer;
    /**
     * Set true only by a successful load task and never reset, so after hide, show can run again
     * with the same game.
     */
    private boolean mIsReady = false;
    /**
     * Game chosen by the load task; show and the click handler read its name, icon URL and
     * package.
     */
    private GameItem mGame;
    /**
     * Non-null while a card is shown; it guards show against adding a second view.
     */
    private View mAdView;

    public CardAd(Context context, ViewGroup container, AdListener adListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        // hold weak reference of activity avoid memory leakage
        mWeakContext = new WeakReference<>(context);
        mContainer = container;
        mListener = adListener;
    }

    /**
     * A collected context counts as dead, as does an Activity that is finishing or destroyed; any
     * other context counts as alive.
     */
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

    public void loadAndShow() {
        mAutoShow = true;
        load();
    }

    /**
     * When the context is already gone, it fails at once through the listener instead of starting
     * a task. Every successful task overwrites mGame, so repeated calls leave the last finisher's
     * game.
     */
    public void load() {
        Context context = mWeakContext.get();
        if (context == null) {
            if (mListener != null) {
                mListener.onAdLoadFailed("Context is null");
            }
            return;
        }
        new CardAdLoadTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Throws if called before a successful load. It returns silently when the activity is dead or
     * a card is already shown, so repeated calls add at most one card until hide.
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
        CardAdView adView = new CardAdView(context);
        mAdView = adView;
        mContainer.addView(adView);

        // The same tracking parameters serve the view event below and every later click.
        final Map<String, Object> adParamsMap = AdTracker.itemParams(mGame);

        // build ad view
        String name = mGame.name;
        String src = mGame.iconUrl;
        View.OnClickListener onClickListener = (view) -> {
            onCardClick(context, adParamsMap, view);
        };
        // Inflated without a parent so it can be added to adView below; a missing view, empty name
        // or empty icon URL is skipped rather than failing.
        CardView cardView = (CardView) View.inflate(adView.getContext(), R.layout.mi_gg_card_ad, null);
        ImageView imageView = cardView.findViewById(R.id.image_view);
        if (imageView != null && !TextUtils.isEmpty(src)) {
            Glide.with(adView.getContext()).load(src).into(imageView);
        }
        TextView nameTv = cardView.findViewById(R.id.game_name_tv);
        if (nameTv != null && !TextUtils.isEmpty(name)) {
            nameTv.setText(name);
        }
        adView.addView(cardView);
        cardView.setOnClickListener(onClickListener);
        if (mListener != null) {
            mListener.onAdPresent();
        }
        AdTracker.track("Ad_Popups_View", adParamsMap);
    }

    /**
     * Only a view that is still attached is removed and reported through onAdDismiss, but mAdView
     * is cleared either way so show can build a new one. Clearing mAutoShow stops a load still in
     * flight from showing the ad automatically.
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
     * Notifies the listener, opens the store page for the chosen game's package, then records the
     * click.
     */
    public void onCardClick(Context context, Map<String, Object> adParamsMap, View view) {
        if (mListener != null) {
            mListener.onAdClick();
        }
        AdJumper.openStore(context, mGame.packageName);
        AdTracker.track("Ad_Popups_Click", adParamsMap);
    }

    /**
     * Runs the request, the filtering and the icon prefetch off the main thread. Results reach
     * onPostExecute through the public fields, and errorMessage is set on every failure path.
     */
    public static class CardAdLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The context is weak, but owner is strong, so the CardAd stays reachable until the task
         * ends.
         */
        public WeakReference<Context> contextRef;
        public GameItem selectedApp;
        public String errorMessage;
        public CardAd owner;

        public CardAdLoadTask(Context context, CardAd owner) {
            this.contextRef = new WeakReference<>(context);
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Position 0 is the value this card ad sends; FolderAd sends 1 to the same path.
            final int position = 0;
            Map<String, String> params = new HashMap<>();
            params.put("position", String.valueOf(position));
            // Locale.toString gives a value such as en_US; an empty result leaves out the lang
            // parameter.
            String locale = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(locale)) {
                params.put("lang", locale);
            }
            AdApiResponse apiResp = AdApiClient.request(AdApiConfig.GAMES_AD_PATH, params);
            // On a failed response, the server's message becomes the error passed to
            // onAdLoadFailed.
            if (!apiResp.isSuccess()) {
                String msg = "request card ad failed! code: " + apiResp.code + ", reason: " + apiResp.message;
                AdLog.error(TAG, msg);
                errorMessage = apiResp.message;
                return null;
            }
            List<GameItem> apps;
            try {
                // A data value that isn't a JSONArray throws ClassCastException here and is
                // reported as a parse failure, like any parser error.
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
            // Checked after the network call, because the context may have been collected while
            // waiting.
            final Context context = contextRef.get();
            if (context == null) {
                errorMessage = "context is null!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            // Picks the first game, in response order, whose package is absent from the installed
            // list; with games A, B, C and only A installed, B is chosen.
            List<String> installedApps = InstalledApps.getInstalledPackages(context);
            GameItem selected = null;
            for (GameItem app : apps) {
                boolean installed = false;
                for (String packageName : installedApps) {
                    if (TextUtils.equals(app.packageName, packageName)) {
                        installed = true;
                        break;
                    }
                }
                if (!installed) {
                    selected = app;
                    break;
                }
            }
            // Assigned before the null check, so onPostExecute sees null when every returned game
            // is installed.
            selectedApp = selected;
            if (selected == null) {
                errorMessage = "no new app!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            final Map<String, Object> adParamsMap = AdTracker.itemParams(selected);
            AdTracker.track("Ad_Popups_Request", adParamsMap);

            // preload ad image, and trigger fill event
            String src = selectedApp.iconUrl;
            boolean preloadSuccess = true;
            // downloadOnly fetches the original-size file, and get blocks this background thread
            // until the download finishes or throws.
            FutureTarget<File> target = Glide.with(context)
                    .downloadOnly()
                    .load(src)
                    .submit(SIZE_ORIGINAL, SIZE_ORIGINAL);
            try {
                target.get();
            } catch (Exception e) {
                preloadSuccess = false;
            }
            // the icon stays in the disk cache; the request is released
            Glide.with(context).clear(target);
            if (!preloadSuccess) {
                errorMessage = "ad src download failed!";
                AdLog.warn(TAG, errorMessage);
                return null;
            }
            // Fill is tracked only once the icon has downloaded; a failed preload records a
            // request but no fill.
            AdTracker.track("Ad_Popups_Fill", adParamsMap);
            return null;
        }

        @Override
        public void onPostExecute(Void ignore) {
            super.onPostExecute(ignore);
            if (owner.isActivityAlive()) {
                if (selectedApp == null || errorMessage != null) {
                    if (owner.mListener != null) {
                        owner.mListener.onAdLoadFailed(errorMessage);
                    }
                    return;
                }
                // ad load success
                owner.mGame = selectedApp;
                owner.mIsReady = true;
                if (owner.mListener != null) {
                    owner.mListener.onAdLoaded();
                }
                // Set by loadAndShow; a hide before completion clears the flag and skips this.
                if (owner.mAutoShow) {
                    owner.show();
                }
            }
        }
    }
}
