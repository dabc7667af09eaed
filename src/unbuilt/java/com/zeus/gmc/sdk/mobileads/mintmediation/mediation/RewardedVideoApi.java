/*
 * Rewarded video contract: load with extras and a callback, show by ad unit, and check whether an
 * ad unit is available.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

import android.content.Context;

import java.util.Map;

/**
 * 激励视频 API
 */
public interface RewardedVideoApi {

    void loadRewardedVideo(Context context, String adUnit, Map<String, Object> extras,
                           RewardedVideoCallback callback);

    void showRewardedVideo(Context context, String adUnit, RewardedVideoCallback callback);

    boolean isRewardedVideoAvailable(String adUnit);
}
