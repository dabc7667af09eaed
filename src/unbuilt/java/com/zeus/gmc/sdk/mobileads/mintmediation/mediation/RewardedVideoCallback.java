package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

/**
 * 激励回调接口
 */
public interface RewardedVideoCallback {
    /**
     * 加载成功
     */
    void onRewardedVideoLoadSuccess();

    /**
     * 加载失败
     *
     * @param adapterError trance buildLoadError
     */
    void onRewardedVideoLoadFailed(AdapterError adapterError);

    /**
     * 展示成功
     */
    void onRewardedVideoAdShowSuccess();

    /**
     * 展示成功并且提供ecpm
     *
     * @param ecpm 广告价格
     */
    void onRewardedVideoAdShowSuccess(double ecpm);

    /**
     * 展示失败
     *
     * @param adapterError trance buildShowError
     */
    void onRewardedVideoAdShowFailed(AdapterError adapterError);

    /**
     * 激励视频播出开始
     */
    void onRewardedVideoAdStarted();

    /**
     * 播放完毕
     */
    void onRewardedVideoAdEnded();

    /**
     * 滿足奖励条件要发该回调（一般在关闭时发送）
     */
    void onRewardedVideoAdRewarded();

    /**
     * 关闭
     */
    void onRewardedVideoAdClosed();

    /**
     * 点击
     */
    void onRewardedVideoAdClicked();
}
