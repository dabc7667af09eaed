/*
 * Loads a square or square-group ad for a position id, then shows it as one bordered square view
 * per image group. The static load task first tries cached JSON under a per-position cache
 * directory, accepted only while younger than the configured cacheHours, and otherwise requests
 * the server and writes the fresh JSON back to that cache. On the main thread it maps each image
 * URL to a local file; when every file exists it fills mFilePaths, marks the ad ready, notifies
 * the listener and auto-shows, and otherwise it starts a batch download. Callers must load first
 * and may call show() only once isReady() is true; clicks on shown squares go through handleClick.
 */
package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import adconfig.AdConfigs;

import model.SquareAdData;

import com.xiaomi.ggsdk.ad.ui.SquareAdView;
import com.xiaomi.ggsdk.ad.ui.SquareGroupAdView;

import stats.AdTracker;
import config.AdApiConfig;
import network.AdApiResponse;
import cache.AdCacheDirs;
import download.ImageBatch;
import download.ImageDownloader;
import util.AdApiClient;
import util.AdJsonParser;
import util.AdJumper;
import util.AdLog;
import util.FileHelper;
import util.HttpRequest;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the square ad, contains square and square list
 */
@Keep
public class SquareAd {
    private static final String TAG = "ggsdk-squaregad";
    // The Ad view, null if the ad is invisible currently
    private View mAdView;

    /**
     * Written by the load task (and the image callback it is given) rather than by this class's
     * own methods, which is why these fields are public; mFilePaths holds one list of local image
     * paths per image group, in server order.
     */
    public boolean mIsReady = false;
    public boolean mAutoShow = false;
    public List<List<String>> mFilePaths;

    /**
     * One of the Style values; passed to every SquareAdView when show() builds the squares.
     */
    private int mStyle;
    /**
     * mLink and mContentId are filled from the loaded ad data in onPostExecute, and mPositionId is
     * set by load(), so all three stay null before a load.
     */
    private String mLink;
    private String mPositionId;
    private String mContentId;
    private ViewGroup mContainer;
    /**
     * A cleared reference counts as a dead context in isActivityAlive, so a collected Activity
     * quietly stops loading and showing.
     */
    private WeakReference<Context> mWeakContext;
    public AdListener mListener;

    /**
     * create a square ad
     *
     *
     * @param context the context
     * @param container the ads container, not null
     * @param style the ad style at this position
     * @param listener the listener
     */
    public SquareAd(Context context, ViewGroup container, @Style int style, AdListener listener) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        if (null == container) {
            throw new IllegalArgumentException("container is null");
        }
        if (null == listener) {
            throw new IllegalArgumentException("adListener is null");
        }

        mWeakContext = new WeakReference<>(context);
        mContainer = container;
        mListener = listener;
        mStyle = style;
    }

    /**
     * A non-Activity context counts as alive as long as it has not been collected; an Activity
     * also has to be neither finishing nor destroyed.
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


    /*
     handle the click logic, track event and jump to target page
     */
    public void handleClick(Context context, View v) {
        // The click is tracked and reported to the listener before the jump is tried, so both
        // happen even when the jump fails.
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", mPositionId);
        params.put("content_id", mContentId);
        AdTracker.track("ad_click", params);
        if (null != mListener) {
            mListener.onAdClick();
        }
        int code = AdJumper.jump(context, mLink);
        // A code other than JUMP_OK means the jump failed, and the code is tracked as the
        // failure reason.
        if (code != AdJumper.JUMP_OK) {
            AdTracker.track("Ad_Jump_Fail", AdTracker.failParams(code, null));
        }
    }

    /**
     * SOURCE retention keeps these border values (1 to 5) as a compile-time check on the
     * constructor's style argument only.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Style {
        /**
         * the gray border color
         */
        int BORDER_COLOR_GRAY = 1;
        /**
         * the pink border color
         */
        int BORDER_COLOR_PINK = 2;
        /**
         * the yellow border color
         */
        int BORDER_COLOR_YELLOW = 3;

        /**
         * the blue border color
         */
        int BORDER_COLOR_BLUE = 4;

        /**
         * the green border color
         */
        int BORDER_COLOR_GREEN = 5;
    }

    /**
     * the square ad material loader which load ad asynchronously
     */
    public static class SquareLoadTask extends AsyncTask<Void, Integer, Void> {

        public String positionId;
        public SquareAd squareAd;

        public SquareAdData adData = null;
        // the error message
        public String errorMessage;

        /**
         * True only when JSON, from cache or server, parsed into a SQUARE or SQUARE_GROUP ad;
         * onPostExecute branches on this flag alone, so an errorMessage left by a rejected cache
         * entry does not matter once the server succeeds.
         */
        public boolean hasData;

        public SquareLoadTask(SquareAd squareAd, String positionId) {
            this.squareAd = squareAd;
            this.positionId = positionId;
        }

        @Override
        public Void doInBackground(Void... voids) {
            String jsonData = null;
            // get the cached data json string if the cache is valid
            long cacheHours = AdConfigs.AdConfigState.getConfig().cacheHours;
            // The cache layout is baseDir/positionId/contentId/data, the same path the server
            // branch writes below.
            String cacheBasePath = AdCacheDirs.baseDir() + "/" + positionId;
            File baseDir = new File(cacheBasePath);
            if (baseDir.exists()) {
                File[] cacheDirs = baseDir.listFiles();
                if (cacheDirs != null && cacheDirs.length != 0) {
                    // The newest subdirectory by modification time is taken as the current content
                    // id; one with a time of 0 is never picked.
                    long lastModified = 0;
                    String contentId = null;
                    for (File file : cacheDirs) {
                        if (file.lastModified() > lastModified) {
                            lastModified = file.lastModified();
                            contentId = file.getName();
                        }
                    }

                    // read the json object string
                    String jsonFilePath = AdCacheDirs.dir(positionId, contentId) + "/data";
                    File jsonFile = new File(jsonFilePath);
                    // cacheHours is a long, so the limit is computed in long arithmetic; for
                    // example cacheHours 2 gives 7,200,000 ms, and a data file modified three
                    // hours ago is skipped.
                    boolean validCache = jsonFile.exists() && (System.currentTimeMillis() - jsonFile.lastModified()) < cacheHours * 3600 * 1000;
                    if (validCache) {
                        try {
                            jsonData = FileHelper.read(jsonFilePath);
                        } catch (Exception e) {
                            // A read failure leaves jsonData null, so the code falls through to
                            // the server request.
                            AdLog.error("ggsdk-cacheurils", "get ad data failed!", e);
                        }
                    }
                }
            }

            // parse it if the json data if valid
            if (!TextUtils.isEmpty(jsonData)) {
                // A parse error or a non-square type leaves hasData false, which also sends the
                // load to the server.
                try {
                    adData = AdJsonParser.parseSquare(new JSONObject(jsonData));
                    // we only handler square or square list ad
                    if (adData.type == AdType.SQUARE.code
                            || adData.type == AdType.SQUARE_GROUP.code) {
                        hasData = true;
                        AdLog.info(TAG, "Load square ad data from cache");
                    } else {
                        errorMessage = "the data type is not square ad";
                    }
                } catch (JSONException e) {
                    // ignore the parse error for using the cache file
                    errorMessage = "Parse cached square ad json failed!";
                    AdLog.error(TAG, errorMessage, e);
                }
            }

            // if the data is from cache is invalid, request and
            // parse the data from server
            if (!hasData) {
                Map<String, String> params = new HashMap<>();
                params.put("position", positionId);
                AdApiResponse response = AdApiClient.request(AdApiConfig.SQUARE_PATH, params);
                Map<String, String> trackParams = new HashMap<>();
                trackParams.put("placement_id", positionId);
                // The request is tracked after it returns, whatever its outcome.
                AdTracker.track("ad_request", trackParams);
                if (response.isSuccess()) {
                    // Successful data that is not a JSONObject sets neither hasData nor
                    // errorMessage, so the listener's failure callback then receives a null
                    // message.
                    if (response.data instanceof JSONObject) {
                        JSONObject json = (JSONObject) response.data;
                        try {
                            adData = AdJsonParser.parseSquare(json);
                            // we only handler square or square list ad
                            if (adData.type == AdType.SQUARE.code
                                    || adData.type == AdType.SQUARE_GROUP.code) {
                                hasData = true;
                                // Only accepted square data is cached, keyed by its own content
                                // id, which makes it a candidate for the cache lookup on the next
                                // load.
                                String dataPath = AdCacheDirs.dir(positionId, adData.contentId) + "/data";
                                // write or update the cached data
                                FileHelper.write(dataPath, json.toString());
                            } else {
                                // not square ad
                                errorMessage = "the data type is not square ad";
                                AdLog.info(TAG, errorMessage);
                            }
                        } catch (JSONException e) {
                            errorMessage = "Parse response json failed!";
                            AdLog.error(TAG, errorMessage, e);
                        }
                    }
                } else {
                    // request failed
                    AdLog.info(TAG, "request square ad failed! code: " + response.code + ", reason: " + response.message);
                    errorMessage = response.message;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With a dead context nothing is reported, neither success nor failure.
            if (squareAd.isActivityAlive()) {
                if (hasData) { // load success
                    squareAd.mLink = adData.link;
                    squareAd.mContentId = adData.contentId;
                    AdLog.info(TAG, "start download square ad images");
                    // download the ads images
                    String dirPath = AdCacheDirs.dir(positionId, adData.contentId);
                    ArrayList<String> urls = new ArrayList<>();
                    ArrayList<List<String>> urlGroups = new ArrayList<>();

                    // Each group is copied; urls is the flat list handed to the batch download,
                    // while urlGroups keeps the grouping for the path check.
                    for (int groupIndex = 0; groupIndex < adData.imageGroups.size(); groupIndex++) {
                        List<String> group = new ArrayList<>(adData.imageGroups.get(groupIndex));
                        urls.addAll(group);
                        urlGroups.add(group);
                    }

                    ArrayList<List<String>> filePaths = new ArrayList<>();
                    boolean fileIsCache = true;
                    // The labeled break abandons the whole check at the first missing file; for
                    // groups [[a,b],[c]] with c missing, fileIsCache becomes false and all three
                    // URLs are downloaded.
                    out: for (List<String> group : urlGroups) {
                        ArrayList<String> filePathList = new ArrayList<>();
                        for (String url : group) {
                            // The local name comes from HttpRequest.fileName of the URL, inside
                            // the content's cache directory.
                            String filePath = dirPath + "/" + HttpRequest.fileName(url);
                            File file = new File(filePath);
                            if (!file.exists()) {
                                fileIsCache = false;
                                break out;
                            }
                            filePathList.add(filePath);
                        }
                        filePaths.add(filePathList);
                    }

                    // Ad data with no image groups also lands here, ready with an empty path list.
                    if (fileIsCache) {
                        // the ad images are already in cache dir
                        AdLog.info(TAG, "Load square ad images from cache");
                        squareAd.mFilePaths = filePaths;
                        squareAd.mIsReady = true;
                        if (null != squareAd.mListener) {
                            // load success
                            squareAd.mListener.onAdLoaded();
                        }
                        if (squareAd.mAutoShow) {
                            squareAd.show();
                        }
                        return;
                    }
                    // Each downloader gets its own DownloadTask on the thread pool; the callback
                    // receives this task and the ad, so completion is handled there rather than
                    // here.
                    ImageBatch batch = new ImageBatch(dirPath, urls, new SquareImageCallback(this, squareAd));
                    for (ImageDownloader downloader : batch.tasks) {
                        downloader.new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (null != squareAd.mListener) { // load failed
                    // errorMessage may be null here, as in the non-JSONObject case above.
                    squareAd.mListener.onAdLoadFailed(errorMessage);
                }
            }
        }
    }

    /**
     * load square ad asynchronously
     *
     * @param positionId the ad request position id
     */
    public void load(String positionId) {
        // Both null and empty ids are rejected before any state changes.
        if (TextUtils.isEmpty(positionId)) {
            throw new IllegalArgumentException("positionId is null");
        }
        mPositionId = positionId;
        // The raw config field is checked first so that the later getConfig() calls only run once
        // a config has been loaded.
        if (AdConfigs.AdConfigState.config == null) {
            throw new IllegalStateException("square ad can not be shown before ad config is loaded!");
        }
        // When ads are disabled the failure is reported synchronously and no task starts.
        if (!AdConfigs.AdConfigState.getConfig().enabled) {
            if (null != mListener) {
                mListener.onAdLoadFailed("ad is disable");
            }
        } else {
            // start load and download
            new SquareLoadTask(this, positionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * load the ad asynchronously, and show it when ready
     *
     * @param positionId the ad request position id
     */
    public void loadAndShow(String positionId) {
        // Set before load() so that the task's onPostExecute sees it and calls show() once the
        // images are ready.
        mAutoShow = true;
        load(positionId);
    }


    public boolean isReady() {
        return mIsReady;
    }

    /*
     hide the ad and detach from the holder
     */
    public void hide() {
        // onAdDismiss fires only if the view was still attached, but mAdView is cleared either way
        // so a later show() can rebuild it.
        if (null != mAdView) {
            if (null != mAdView.getParent()) {
                mContainer.removeView(mAdView);
                if (null != mListener) {
                    mListener.onAdDismiss();
                }
            }
            mAdView = null;
        }
        // Clearing auto-show here means a hide() during a running load stops that load from
        // showing the ad when it finishes.
        if (mAutoShow) {
            mAutoShow = false;
        }
    }

    /*
     show ad and add it to the container
     */
    public void show() {
        // Throws rather than waits; callers check isReady() or use loadAndShow().
        if (!mIsReady) {
            throw new IllegalStateException("Make sure ads is ready first!");
        }
        Context context = mWeakContext.get();
        if (!isActivityAlive()) {
            return;
        }
        // A repeated show() while a view exists does nothing; hide() must run first.
        if (null != mAdView) {
            return;
        }

        SquareGroupAdView view = new SquareGroupAdView(context);
        mAdView = view;
        mContainer.addView(mAdView);
        // the click listener, handle the ad click logic
        View.OnClickListener listener = v -> handleClick(context, v);

        Context viewContext = view.getContext();
        // build one square view per image group
        for (List<String> item : mFilePaths) {
            SquareAdView adView = new SquareAdView(viewContext);
            view.addView(adView);
            adView.setOnClickListener(listener);
            adView.setImages(mStyle, item);
        }

        if (null != mListener) {
            // show success
            mListener.onAdPresent();
        }

        // The show is tracked with the same placement and content ids as clicks, after the
        // listener's onAdPresent.
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", mPositionId);
        params.put("content_id", mContentId);
        AdTracker.track("ad_show", params);
    }
}
