package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import model.SplashAdMaterial;

import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stats.AdTracker;
import config.AdApiConfig;
import network.AdApiResponse;
import util.AdApiClient;
import util.AdFileCache;
import util.AdJsonParser;
import util.AdJumper;
import util.AdLog;

import org.json.JSONObject;

/**
 * The splash ad
 */
@Keep
public class SplashAd {

    /**
     * Tag passed to AdLog for every message logged by this class and its load task.
     */
    private static final String TAG = "ggsdk-splashad";
    // the max wait time for splash ad
    private static final int SPLASH_WAIT_TIME = 2000;
    // the real ad view
    private SplashAdView mSplashAdView;
    // the real ad data
    private SplashAdMaterial mSplashAdMaterial;

    /**
     * Set only in SplashLoadTask.onPostExecute after a material has been parsed and its image
     * downloaded; show() refuses to run until then.
     */
    private boolean mIsReady = false;

    /**
     * Set by loadAndShow so that a successful load calls show() without waiting for the caller.
     */
    private boolean mAutoShow = false;
    // the waiting for ad timeout-ed
    private boolean mIsTimeOut = false;

    public final AdListener mListener;

    private final ViewGroup mContainer;

    /**
     * Held weakly so this object does not keep an Activity alive; every use must handle get()
     * returning null.
     */
    private final WeakReference<Context> mWeakContext;
    /**
     * will be true once the load failure has been reported
     */
    private boolean mIsFailed;


    /**
     * create a splash ad object, use this to load and show the splash ad
     * @param context the context
     * @param container the container which to contain the splash
     * @param listener the ad listener
     */
    public SplashAd(Context context, ViewGroup container, AdListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        if (null == container) {
            throw new IllegalArgumentException("container is null");
        }
        if (null == listener) {
            throw new IllegalArgumentException("adListener is null");
        }

        // Arguments are checked first, so a constructed instance never holds a null container or
        // listener.
        this.mWeakContext = new WeakReference<>(context);
        this.mContainer = container;
        this.mListener = listener;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /*
      show the splash ad, invoke after loaded
     */
    public void show() {
        // After a time-out the default layout has already been dismissed, so a late show() is
        // rejected even when the data arrived.
        if (!mIsReady || mIsTimeOut) {
            throw new IllegalStateException("Make sure ads is ready first!");
        }
        // A finished or collected Activity gets nothing drawn and no onAdPresent, with no error
        // reported.
        if (!isActivityAlive()) {
            return;
        }
        // After load() alone there is no view yet: show() builds it as loadAndShow() does.
        if (null == mSplashAdView) {
            showDefault();
        }
        mSplashAdView.showAd(mSplashAdMaterial.imageUrl, mSplashAdMaterial.type, mSplashAdMaterial.countDown);
        if (null != mListener) {
            mListener.onAdPresent();
        }

        // report the display of ad
        AdTracker.track("Ad_Splash_View", AdTracker.materialParams(mSplashAdMaterial));
    }

    public void hide() {
    }

    /**
     * dismiss the splash ad
     */
    public final void dismiss() {
        // remove the ad view from container
        if (null != mSplashAdView && null != mSplashAdView.getParent()) {
            // The parent check makes dismiss() safe to call repeatedly, for example from both the
            // click path and the time-out.
            mContainer.removeView(mSplashAdView);
        }
    }

    /**
     * Counts a non-Activity context as alive while it is still reachable; only an Activity can be
     * finishing or destroyed.
     */
    private boolean isActivityAlive() {
        Context context = mWeakContext.get();
        if (null == context) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Guarded by mIsFailed so the listener sees at most one failure per load, even if the load
     * fails and also times out.
     */
    private void onAdLoadFailed(String message) {
        if (mListener != null && !mIsFailed) { // only fired once!
            mListener.onAdLoadFailed(message);
            mIsFailed = true;
        }
    }

    /**
     * the splash loader which load and check to download the splash ad data
     */
    public static class SplashLoadTask extends AsyncTask<Void, Integer, Void> {

        public final WeakReference<Context> contextRef;
        public final SplashAd splashAd;

        // the failed message to display
        public String errorMessage;
        // the ad material
        public SplashAdMaterial material;

        public SplashLoadTask(Context context, SplashAd splashAd) {
            this.contextRef = new WeakReference<>(context);
            this.splashAd = splashAd;
        }

        @Override
        public Void doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Fixed position value sent with every splash request.
            params.put("position", "4");
            // The locale string, such as "en_US", is sent only when it is not empty.
            String lang = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(lang)) {
                params.put("lang", lang);
            }
            // 1. request the ad data
            AdApiResponse response = AdApiClient.request(AdApiConfig.SPLASH_PATH, params);
            if (response.isSuccess()) {
                SplashAdMaterial result;
                try {
                    // 2. parse the response json data
                    result = AdJsonParser.parseSplash((JSONObject) response.data);
                } catch (Exception e) {
                    // catch json parse error
                    errorMessage = "Parse response json failed!";
                    AdLog.error(TAG, errorMessage, e);
                    // Failure codes passed to AdTracker here: 1 means the request failed, 2 means
                    // parsing failed, 3 means the context was gone or the image could not be
                    // downloaded.
                    AdTracker.track("Ad_Splash_Request_Fail", AdTracker.failParams(2, e.getMessage()));
                    return null;
                }
                Context context = this.contextRef.get();
                // The context is checked only after parsing, because the download step is the
                // first step that needs it.
                if (null == context) {
                    errorMessage = "context is null!";
                    AdLog.warn(TAG, errorMessage);
                    AdTracker.track("Ad_Splash_Request_Fail", AdTracker.failParams(3, errorMessage));
                    return null;
                }
                // parse the json success!
                material = result;
                Map<String, Object> params2 = AdTracker.materialParams(result);
                AdTracker.track("Ad_Splash_Request", params2);
                Set<String> filesToDownload = new HashSet<>();
                // 3. download the ad file
                filesToDownload.add(result.imageUrl);
                // The set always holds the one image URL. The empty check only matters if nothing
                // was added.
                if (!filesToDownload.isEmpty() && AdFileCache.download(context, filesToDownload)) {
                    // download success, return
                    AdTracker.track("Ad_Splash_Fill", params2);
                    return null;
                }
                // download failed
                errorMessage = "ad src download failed!";
                AdLog.warn(TAG, errorMessage);
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.failParams(3, errorMessage));
                return null;
            }
            // request failed
            AdLog.info(TAG, "request splash ad failed! code: " + response.code + ", reason: " + response.message);
            // The server message becomes the failure text shown to the listener.
            errorMessage = response.message;
            AdTracker.track("Ad_Splash_Request_Fail", AdTracker.failParams(1, response.toString()));
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A load that finished after the time-out is always reported as a failure. This keeps
            // show() from being reached with mIsTimeOut set, where it would throw.
            if (splashAd.mIsTimeOut) {
                errorMessage = "time out";
            }
            if (!splashAd.isActivityAlive()) {
                return;
            }
            // Either condition counts as failure, so a parsed material is discarded if its
            // download failed.
            if (material == null || errorMessage != null) { // load failed
                // through the guard, so a time-out already reported is not reported again
                splashAd.onAdLoadFailed(errorMessage);
            } else { // load success
                splashAd.mSplashAdMaterial = material;
                splashAd.mIsReady = true;
                if (null != splashAd.mListener) {
                    // load success
                    splashAd.mListener.onAdLoaded();
                }
                // show() is called only after onAdLoaded, so the listener sees "loaded" before
                // "present".
                if (splashAd.mAutoShow) {
                    // auto show when ready
                    splashAd.show();
                }
            }
        }
    }

    /**
     * load the splash ad asynchronously
     */
    public void load() {
        // The start event is tracked even when the context is already gone.
        AdTracker.track("Ad_Splash_Request_Start", null);
        mIsFailed = false;
        Context context = mWeakContext.get();
        if (null == context) {
            // With a null context no task is started. The failure is reported synchronously,
            // before load() returns.
            if (null != mListener) {
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.failParams(3, "Context is null"));
                mListener.onAdLoadFailed("Context is null");
            }
            return;
        }
        // start load and download
        new SplashLoadTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * load the ad asynchronously, and show it by default layout when ready
     * the splash ad show the default layout when loading in order to prevent
     * unvisibility when loading
     * the default layout is dismissed if loading times out (2s)
     */
    public void loadAndShow() {
        // This flag must be set before load() starts, so the task sees it when it completes.
        mAutoShow = true;
        load();
        // The placeholder is added right after the load starts. It covers the container until the
        // ad or the time-out replaces it.
        showDefault();
        mContainer.postDelayed(() -> {
            // Once the ad is ready the timer does nothing, so a loaded ad is never dismissed by
            // it.
            if (mIsReady) {
                return;
            }
            mIsTimeOut = true;
            // Failure, dismiss and removal only happen when a listener exists; otherwise only
            // mIsTimeOut changes.
            if (null != mListener) {
                onAdLoadFailed("time out");
                mListener.onAdDismiss();
                dismiss();
            }
        }, SPLASH_WAIT_TIME);
    }

    /**
     * The splash view's listener: a click on the ad jumps to its link, then dismisses.
     */
    public class SplashAdHandler implements SplashAdView.Listener {
        public final SplashAd splashAd = SplashAd.this;

        public void onAdClick() {
            Context context = mWeakContext.get();
            if (isActivityAlive()) {
                // Clicks reach here only from the media that showAd() adds, once
                // mSplashAdMaterial is set; the placeholder takes no clicks.
                int code = AdJumper.jump(context, mSplashAdMaterial.link);
                // A code other than JUMP_OK means the jump failed, and the code is tracked as
                // the failure reason.
                if (code != AdJumper.JUMP_OK) {
                    AdTracker.track("Ad_Jump_Fail", AdTracker.failParams(code, null));
                }
            }
            AdTracker.track("Ad_Splash_Click", AdTracker.materialParams(mSplashAdMaterial));
            if (null != mListener) {
                // click
                mListener.onAdClick();
                // close ui
                mListener.onAdDismiss();
            }
            dismiss();
        }
    }

    /**
     * show the default splash layout
     */
    private void showDefault() {
        Context context = mWeakContext.get();
        // If the Activity is gone no view is created, and mSplashAdView stays null.
        if (!isActivityAlive()) {
            return;
        }
        // use empty view to prevent the unvisibility of background
        // until ad_real is found
        mSplashAdView = new SplashAdView(context, null);
        mSplashAdView.setListener(new SplashAdHandler());
        // the splash view fills the container
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.addView(mSplashAdView, params);
        // add default layout logo and background color
        Context viewContext = mSplashAdView.getContext();
        if (null != viewContext) {
            RelativeLayout contentView = new RelativeLayout(viewContext);
            // color background
            contentView.setBackground(ContextCompat.getDrawable(viewContext, R.drawable.mi_gg_splash_logo_bg));
            // logo
            ImageView logo = new ImageView(viewContext);
            logo.setImageResource(R.drawable.mi_gg_splash_logo);
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.addView(logo, logoParams);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // aligned to all four parent edges, the background layout stretches over the whole
            // splash view
            adParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mSplashAdView.addView(contentView, adParams);
            // Keeps a reference to the placeholder so SplashAdView can work with it later.
            mSplashAdView.contentView = contentView;
        }
    }
}
