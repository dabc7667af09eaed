/*
 * Fetches one icon ad in the background, caches its image files, then shows it in the host
 * container as an icon with a frame, and routes taps either to an app jump or to the full ad page.
 * load() starts LoadIconAdTask, whose doInBackground requests slot position 3, parses the reply,
 * caches the files and records tracking events. Its onPostExecute hands the material back on the
 * main thread, sets mIsReady and, if loadAndShow() set mAutoShow, calls show(). show() requires
 * mIsReady, so it must follow a successful load; hide() detaches the view so a later show() builds
 * a new one.
 */
package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Keep;

import model.AdInfo2;
import model.AdItem;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.IconAdView;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import stats.AdTracker;

import network.AdApiResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.AdApiClient;
import util.AdFileCache;
import util.AdJsonParser;
import util.AdJumper;
import util.AdLog;

import config.AdApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单张ICON图的广告位
 */
@Keep
public class IconAd {

    /**
     * Log tag; the multi-icon slot class uses the same value, so both log under one filter.
     */
    private static final String TAG = "ggsdk-iconad";

    // 广告创建者的activity
    private final WeakReference<Context> mWeakContext;
    // 广告容器
    private final ViewGroup mContainer;
    // 广告数据
    private AdInfo2 mIconsAdMaterial;
    // 广告状态监听
    private final AdListener mListener;
    // 自动显示标示, 当调用loadAndShow()方法时, 此值为true, 广告加载完成后会直接显示, 调用load()方法时, 广告加载完成后不会直接显示, 必须由用户手动调用show()方法, 默认广告并不会在加载完成后自动显示
    private boolean mAutoShow = false;
    // 广告是否可以显示
    private boolean mIsReady = false;
    // 广告view
    private View mAdView;

    // 构造函数
    public IconAd(Context context, ViewGroup container, AdListener adListener) {
        // Each argument is rejected here, so a bad setup fails at construction instead of later
        // inside the loading task.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        // Only a weak reference is held, so a pending load does not keep a finished Activity
        // alive; every reader must re-fetch it and handle null.
        mWeakContext = new WeakReference<>(context);
        mContainer = container;
        mListener = adListener;
    }

    // 检查activity状态
    private boolean isActivityAlive() {
        // Returns false once the context has been collected; any non-Activity context counts as
        // alive.
        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !(activity.isFinishing() || activity.isDestroyed());
        }
        return true;
    }

    /**
     * 隐藏广告
     */
    public void hide() {
        // onAdDismiss fires only when the view was actually attached, but mAdView is cleared
        // either way so the next show() builds a fresh view.
        if (mAdView != null) {
            if (mAdView.getParent() != null) {
                mContainer.removeView(mAdView);
                if (mListener != null) {
                    mListener.onAdDismiss();
                }
            }
            mAdView = null;
        }
        // Clearing the flag stops a load still in flight from displaying the ad after hide();
        // mIsReady and the material are kept, so a manual show() still works.
        if (mAutoShow) {
            // 随之被隐藏, 重置标志位
            mAutoShow = false;
        }
    }

    /**
     * 单个icon广告位是否可以显示
     */
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * 加载icon广告, apk会自动将远程下载的广告资源缓存到本地, 广告加载完成后不会自动显示, 需要手动调用show()方法完成显示, 也可以放弃显示
     */
    public void load() {
        // The start event is tracked before the context check, so attempts that fail at once are
        // still counted; code 3 is the same code the task uses when the context is lost.
        AdTracker.track("Ad_SingleICON_Request_Start", null);
        Context context = mWeakContext.get();
        if (context == null) {
            if (mListener != null) {
                AdTracker.track("Ad_SingleICON_Request_Fail", AdTracker.failParams(3, "Context is null"));
                mListener.onAdLoadFailed("Context is null");
            }
            return;
        }
        // THREAD_POOL_EXECUTOR runs this request alongside other AsyncTasks instead of queuing it
        // on the serial executor. Each call starts a separate task and none is cancelled, so two
        // calls can each deliver onAdLoaded.
        new IconAd.LoadIconAdTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载icon广告, apk会自动将远程下载的广告资源缓存到本地, 广告加载完成后会直接显示
     */
    public void loadAndShow() {
        // The flag must be set before load(), because onPostExecute reads it when the task
        // finishes.
        mAutoShow = true;
        load();
    }

    /**
     * 显示广告, 必须保证广告已经准备好了再调用此方法, 否则会抛异常
     */
    public void show() {
        // Throws instead of returning, so callers must check isReady() or wait for onAdLoaded.
        if (!mIsReady) {
            throw new IllegalStateException("Make sure ad is ready first!");
        }
        Context context = mWeakContext.get();
        // 保证Activity存活
        if (!isActivityAlive()) {
            // A dead host makes show() return without any listener callback.
            return;
        }

        // A non-null mAdView means the ad is already on screen, so repeat calls do nothing until
        // hide() clears it.
        if (mAdView != null) {
            return;
        }

        FrameLayout adView = new IconAdView(context);
        mAdView = adView;

        mContainer.addView(adView);

        // Only the first item is shown. Its tracking params put the package in a one-element list
        // under "pkgs" and the app flag as 1 or 0 under "jump". An app item gives {pkgs:[pkg],
        // jump:1}.
        AdItem item = mIconsAdMaterial.items.get(0);
        String pkgname = item.pkgName;
        int isapp = item.isApp ? 1 : 0;
        Map<String, Object> trackparams = new HashMap<>();
        List<String> pkgnames = new ArrayList<>();
        pkgnames.add(pkgname);
        trackparams.put("pkgs", pkgnames);
        trackparams.put("jump", isapp);

        String iconUrl = item.iconUrl;
        String frameUrl = mIconsAdMaterial.frameUrl;
        // The lambda captures these params, the item and a strong context reference, so the click
        // event carries the same values as the view event.
        View.OnClickListener listener = clicked -> onIconClick(trackparams, item, context, clicked);
        // 加载图标和边框两张图片
        FrameLayout content = (FrameLayout) View.inflate(adView.getContext(), R.layout.mi_gg_icon_ad, null);
        ImageView iconView = content.findViewById(R.id.icon_view);
        // Both images are loaded from files that AdFileCache resolves for their URLs, which the
        // load task filled through cacheMaterial.
        File iconFile = AdFileCache.getCachedFile(adView.getContext(), iconUrl);
        Glide.with(adView.getContext()).load(iconFile).into(iconView);
        ImageView frameView = content.findViewById(R.id.frame_view);
        File frameFile = AdFileCache.getCachedFile(adView.getContext(), frameUrl);
        Glide.with(adView.getContext()).load(frameFile).into(frameView);
        adView.addView(content);
        // The click listener is set on the inflated content, not on the outer adView.
        content.setOnClickListener(listener);

        // adview show succeed callback
        if (mListener != null) {
            // onAdPresent fires only after the view has been added to the container.
            mListener.onAdPresent();
        }
        AdTracker.track("Ad_SingleICON_View", trackparams);
    }

    /**
     * Reports the click to the listener and to tracking first, then either jumps to the app target
     * or opens IconsAdActivity.
     */
    public void onIconClick(Map<String, Object> trackparams, AdItem item, Context context, View clicked) {
        if (mListener != null) {
            mListener.onAdClick();
        }
        AdTracker.track("Ad_SingleICON_Click", trackparams);
        // App items jump directly. A result other than JUMP_OK is treated as a failure code and
        // tracked.
        if (item.isApp) {
            // app
            int result = AdJumper.jump(context, item.jumpTarget);
            if (result != AdJumper.JUMP_OK) {
                AdTracker.track("Ad_Jump_Fail", AdTracker.failParams(result, null));
            }
            return;
        }

        // external link
        JSONObject iconsAd = null;
        // Non-app items open IconsAdActivity with the whole material serialized to JSON and index
        // 0, the one item shown; if serialization fails it is logged and the tap does nothing
        // more.
        try {
            iconsAd = AdJsonParser.toJson(mIconsAdMaterial);
        } catch (JSONException e) {
            AdLog.error(TAG, e.getMessage(), e);
        }
        if (iconsAd == null) {
            return;
        }
        Intent intent = new Intent(context, IconsAdActivity.class);
        intent.putExtra("ad", iconsAd.toString());
        intent.putExtra("ad_index", 0);
        context.startActivity(intent);
    }

    // 加载icon广告的异步拉取任务
    public static class LoadIconAdTask extends AsyncTask<Void, Void, Void> {
        // 建立该task的activity
        public final WeakReference<Context> contextRef;
        // 该task创建者
        public final IconAd owner;
        // 加载到的广告素材list
        public AdInfo2 material;
        // 加载时发生的错误描述信息
        public String errorMessage;

        // 构造函数
        public LoadIconAdTask(Context context, IconAd owner) {
            // The task keeps its own weak reference, so the worker thread does not pin the
            // context.
            contextRef = new WeakReference<>(context);
            this.owner = owner;
        }

        @Override
        public Void doInBackground(Void... voids) {
            Map<String, String> parms = new HashMap<>();
            // Sends position 3, where the multi-icon class sends 2. "lang" is the default Locale
            // string, such as "en_US", and is omitted only when empty.
            parms.put("position", "3");
            // get current language used by user
            String language = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(language)) {
                parms.put("lang", language);
            }
            // Runs on a worker thread. Each failure returns with errorMessage set, and
            // onPostExecute reads that as failure. Failure codes are 1 for the request, 2 for
            // parsing, and 3 for a lost context or a failed download.
            AdApiResponse resp = AdApiClient.request(AdApiConfig.ICON_AD_PATH, parms);
            if (!resp.isSuccess()) {
                AdLog.info(TAG, "request icon ad failed! code: " + resp.code + ", reason: " + resp
                        .message);
                errorMessage = resp.message;
                AdTracker.track("Ad_SingleICON_Request_Fail", AdTracker.failParams(1, resp.toString()));
                return null;
            }

            AdInfo2 parsed;
            try {
                // The cast sits inside the try, so a reply whose data is not a JSONObject is also
                // treated as a parse failure.
                parsed = AdJsonParser.parseMaterial((JSONObject) resp.data, true);
            } catch (Exception e) {
                errorMessage = "Parse response json failed!";
                AdLog.error(TAG, errorMessage, e);
                AdTracker.track("Ad_SingleICON_Request_Fail", AdTracker.failParams(2, e.getMessage()));
                return null;
            }
            // The context is read only after the network call, so a host that went away during the
            // request is caught before any caching.
            Context context = contextRef.get();
            if (context == null) {
                errorMessage = "context is null!";
                AdLog.error(TAG, errorMessage);
                AdTracker.track("Ad_SingleICON_Request_Fail", AdTracker.failParams(3, errorMessage));
                return null;
            }
            // material is set before the download, so a failed cache leaves material non-null and
            // errorMessage set; onPostExecute needs both conditions and reports failure.
            material = parsed;

            String pkgname = material.items.get(0).pkgName;
            Map<String, Object> trackparams = AdTracker.buildPkgParams(pkgname);
            AdTracker.track("Ad_SingleICON_Request", trackparams);

            // The fill event is recorded only when cacheMaterial reports success.
            if (!AdFileCache.cacheMaterial(context, material)) {
                errorMessage = "ad src download failed!";
                AdLog.error(TAG, errorMessage);
                AdTracker.track("Ad_SingleICON_Request_Fail", AdTracker.failParams(3, errorMessage));
            } else {
                AdTracker.track("Ad_SingleICON_Fill", trackparams);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread, so the owner's fields and views are updated on the UI
            // thread.
            super.onPostExecute(aVoid);
            // 广告加载结束后, 判断页面是否还活着, 如果不活着, 结果也无所谓了
            if (!owner.isActivityAlive()) {
                return;
            }
            if (material != null && errorMessage == null) {
                // 获取到广告素材
                owner.mIconsAdMaterial = material;
                owner.mIsReady = true;

                if (owner.mListener != null) {
                    owner.mListener.onAdLoaded();
                }

                // 如果是loadAndShow方式进来的, 则这时直接显示广告; 如果只是load广告则等待用户手动调用show方法
                if (owner.mAutoShow) {
                    // With auto-show, show() returns early if an earlier load already put a view
                    // on screen.
                    owner.show();
                }
            } else {
                // 当广告加载失败, 用户自己需要处理
                if (owner.mListener != null) {
                    owner.mListener.onAdLoadFailed(errorMessage);
                }
            }
        }
    }
}
