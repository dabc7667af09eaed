/*
 * Shows a full-screen splash ad: showAd places a cached image or a looping cached video beneath
 * the existing children, fades out and hides contentView, then adds a countdown in the top end
 * corner. Countdown end, a skip click and a video error each call onAdDismiss on the SplashAd's
 * mListener when it is set, then dismiss that SplashAd; a video error reports onAdLoadFailed
 * first. Media taps go to the handler's onAdClick. Every callback casts listener to
 * SplashAdHandler, and contentView must be set before showAd with ad type 1 or 2.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.SplashAd.SplashAdHandler;

import java.io.File;

import util.AdFileCache;
import util.AdLog;

public class SplashAdView extends RelativeLayout {
    public int countDown = 0;
    /**
     * Must be non-null before showAd with adType 1 or 2, since it is animated then; other types
     * leave it untouched and visible.
     */
    public View contentView;

    public Listener listener;

    /**
     * Passed to the countdown as its finish callback; without a listener nothing is reported or
     * dismissed.
     */
    private void notifyDismiss() {
        if (listener != null) {
            SplashAdHandler adHandler = (SplashAdHandler) listener;
            if (adHandler.splashAd.mListener != null) {
                adHandler.splashAd.mListener.onAdDismiss();
            }
            adHandler.splashAd.dismiss();
        }
    }

    /**
     * Builds a readable message from both codes, e.g. MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO
     * gives "Play video failed, what:MediaPlayer.MEDIA_ERROR_UNKNOWN,
     * extra:MediaPlayer.MEDIA_ERROR_IO"; codes without a case are appended as numbers.
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            String state = "Play video failed, what:";
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    state += "MediaPlayer.MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    state += "MediaPlayer.MEDIA_ERROR_SERVER_DIED";
                    break;
                default:
                    state += String.valueOf(what);
                    break;
            }
            state += ", extra:";
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    state += "MediaPlayer.MEDIA_ERROR_IO";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    state += "MediaPlayer.MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    state += "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    state += "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
                    break;
                default:
                    state += String.valueOf(extra);
                    break;
            }
            AdLog.info("ggsdk-logger", state);
            SplashAdHandler adHandler = (SplashAdHandler) listener;
            if (adHandler.splashAd.mListener != null) {
                adHandler.splashAd.mListener.onAdLoadFailed(state);
                adHandler.splashAd.mListener.onAdDismiss();
            }
            adHandler.splashAd.dismiss();
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and no completion callback follows; this holds even without a listener.
        return true;
    }

    private void onSkipClick(View v) {
        if (listener != null) {
            SplashAdHandler adHandler = (SplashAdHandler) listener;
            if (adHandler.splashAd.mListener != null) {
                adHandler.splashAd.mListener.onAdDismiss();
            }
            adHandler.splashAd.dismiss();
        }
    }

    private void onAdClick(View v) {
        if (listener != null) {
            ((SplashAdHandler) listener).onAdClick();
        }
    }

    /**
     * The click listener sits on the whole splash layout, so a tap counts as an ad click only
     * while the video is actually playing.
     */
    private void onVideoClick(VideoView videoView, View v) {
        if (videoView.isPlaying() && listener != null) {
            ((SplashAdHandler) listener).onAdClick();
        }
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSplashBackground(context);
    }

    public final void setSplashBackground(Context context) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.mi_gg_splash_bg));
    }

    public final void playVideo(File video, final VideoView videoView) {
        videoView.setVideoPath(video.getAbsolutePath());
        // Scaling is chosen once the player knows the video size: Android 9 and later crop to fill
        // natively, 8.1 fills by scaling the view itself, and earlier versions keep VideoView's
        // default fit.
        videoView.setOnPreparedListener(mp -> {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.P) {
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } else if (sdkInt >= Build.VERSION_CODES.O_MR1) {
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                // Ratio of video aspect to view aspect: a 1080x1920 video (0.5625) in a 1080x2340
                // view (about 0.4615) gives about 1.219, so the view is stretched 1.219 times wide
                // and its sides overflow; below 1 the height is stretched by 1/scale instead.
                float scale = (mp.getVideoWidth() * 1f / mp.getVideoHeight())
                        / (videoView.getWidth() * 1f / videoView.getHeight());
                // Zero view height makes the ratio zero or NaN and neither branch runs; a scale
                // of 1 needs no scaling.
                if (scale > 1) {
                    videoView.setScaleX(scale);
                } else if (scale > 0) {
                    videoView.setScaleY(1 / scale);
                }
            }
            mp.setLooping(true);
            mp.start();
        });
        videoView.setOnErrorListener(this::onVideoError);
    }

    private void hideView() {
        contentView.setVisibility(GONE);
    }

    public void showAd(String url, int adType, int countDown) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_START);
        params.addRule(ALIGN_PARENT_END);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_BOTTOM);
        boolean pictureOrVideo = true;
        File file = AdFileCache.getCachedFile(context, url);
        if ((2 == adType)) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 places the media beneath contentView and the countdown added later.
            addView(imageView, 0, params);
            Glide.with(context).load(file).into(imageView);
            imageView.setOnClickListener(this::onAdClick);
        } else if ((1 == adType)) {
            VideoView videoView = new VideoView(context);
            addView(videoView, 0, params);
            playVideo(file, videoView);
            setOnClickListener(v -> this.onVideoClick(videoView, v));
        } else {
            // Unknown types add no media and skip the fade, but the countdown still starts.
            pictureOrVideo = false;
        }
        if (pictureOrVideo) {
            // After 100 ms the content view fades out over 150 ms and is then set GONE so it stops
            // taking touches.
            contentView.animate()
                    .setStartDelay(100)
                    .setDuration(150)
                    .alpha(0f)
                    .withEndAction(this::hideView);
        }
        this.countDown = countDown;
        addCountDownView();
    }

    public final void addCountDownView() {
        Context context = getContext();
        CountDownView view = new CountDownView(context, null);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_END);
        params.addRule(ALIGN_PARENT_TOP);
        int size = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_15);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_10);
        // In right-to-left layouts the end is the left side, so the 15dp end inset moves to the
        // left margin; the 10dp top margin stays.
        boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            params.setMargins(size, margin, 0, 0);
        } else {
            params.setMargins(0, margin, size, 0);
        }
        addView(view, params);
        view.start(countDown, this::notifyDismiss);
        view.setOnClickListener(this::onSkipClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Empty marker; every callback casts it to SplashAdHandler.
     */
    public interface Listener {
    }
}
