package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

/**
 * 中间件插屏回调接口
 */
public interface InterstitialAdCallback {

    /**
     * 展示成功
     */
    void onInterstitialAdShowSuccess();

    /**
     * 展示成功并且提供ecpm
     *
     * @param ecpm 广告价格
     */
    void onInterstitialAdShowSuccess(double ecpm);

    /**
     * 展示失败
     *
     * @param adapterError trance buildShowError
     */
    void onInterstitialAdShowFailed(AdapterError adapterError);

    /**
     * 点击
     */
    void onInterstitialAdClick();

    /**
     * 关闭
     */
    void onInterstitialAdClosed();

    /**
     * 加载成功
     */
    void onInterstitialAdLoadSuccess();

    /**
     * 加载失败
     *
     * @param adapterError trance buildLoadError
     */
    void onInterstitialAdLoadFailed(AdapterError adapterError);

}
