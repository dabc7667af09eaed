/*
 * Shows a compact card for a list of game ads. With one ad, the card shows that ad's icon and a
 * tap jumps to it. With several ads, a carousel starts after 6 s. Two image views take turns: the
 * outgoing one slides left, while the incoming one slides in and loads the next icon. The outgoing
 * view is then parked at the right edge and becomes the next incoming view. Tapping opens a
 * FolderAdView and cancels the carousel; the folder's dismiss listener restarts it. index and the
 * two animator fields are the state shared by these steps.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import model.GameItem;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import stats.AdTracker;

import java.util.List;
import java.util.Map;

import util.AdJumper;

public class FolderAdEntryView extends FrameLayout {

    /**
     * Counts slides. Each slide loads ads[(index + 1) % size]; with 3 ads the loads go 1, 2, 0, 1
     * and so on.
     */
    public int index;
    public List<GameItem> ads;
    public ViewGroup container;
    public ImageView firstImage, secondImage;

    public FolderAdEntryView(@NonNull Context context) {
        super(context);
    }

    public FolderAdEntryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderAdEntryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The latest slide animators, kept so a click can cancel them.
     */
    public ViewPropertyAnimator firstAnimator, secondAnimator;

    /**
     * A single Runnable instance, so removeCallbacks can find the task posted in show.
     */
    private final Runnable startCycleTask = this::startCycle;

    public void show(Activity activity, List<GameItem> data, View.OnClickListener adClickListener) {
        this.ads = data;

        CardView folderAdEntry = (CardView) View.inflate(getContext(), R.layout.mi_gg_folder_ad_entry, null);

        firstImage = folderAdEntry.findViewById(R.id.image_view_1);
        secondImage = folderAdEntry.findViewById(R.id.image_view_2);
        container = folderAdEntry.findViewById(R.id.image_container);

        addView(folderAdEntry);

        float adW = activity.getResources().getDimension(R.dimen.mi_gg_dp_64);
        // This view must already have layout params, for example from being added to a parent,
        // because the width is written into them.
        getLayoutParams().width = (int) adW;

        final Map<String, Object> trackParams = AdTracker.listParams(data);

        folderAdEntry.setOnClickListener(view -> handleClick(data, activity, adClickListener, trackParams, view));

        // data must not be empty; the first ad's icon is shown immediately.
        Glide.with(activity).load(data.get(0).iconUrl)
                .into(firstImage);

        // With one ad the view event is tracked here. With several it is tracked only when the
        // folder opens.
        if (data.size() > 1) {
            postDelayed(startCycleTask, 6000);
        } else {
            AdTracker.track("Ad_Moregame_View", trackParams);
        }
    }

    private void handleClick(List<GameItem> data, Activity activity, View.OnClickListener adClickListener, Map<String, Object> trackParams, View view) {
        // An empty list matches neither branch, so a tap does nothing.
        if (data.size() > 1) {
            FolderAdView folderAdView = new FolderAdView(activity);
            folderAdView.setOnDismissListener(new FolderAdView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // the image further left is the one currently shown
                    final ImageView theOutImageView = firstImage.getX() > secondImage.getX() ? secondImage : firstImage;
                    final ImageView theInImageView = theOutImageView == firstImage ? secondImage : firstImage;
                    // The carousel resumes from whichever image is showing, with a 6 s pause
                    // first.
                    slideToNext(theOutImageView, theInImageView, 6000);
                }
            });

            // The first slide, if still pending, and both animators are cancelled, so no slide
            // runs and no end action chains the next one until the folder is dismissed.
            removeCallbacks(startCycleTask);
            if (firstAnimator != null) {
                firstAnimator.cancel();
                firstAnimator = null;
            }
            if (secondAnimator != null) {
                secondAnimator.cancel();
                secondAnimator = null;
            }

            folderAdView.show(activity, data, adClickListener);
            AdTracker.track("Ad_Moregame_View", trackParams);
        } else if (data.size() == 1) {
            GameItem first = data.get(0);

            AdJumper.jump(activity, first.link);
            if (adClickListener != null) {
                // The listener is called with a null view.
                adClickListener.onClick(null);
            }
            AdTracker.track("Ad_Moregame_Click", trackParams);
        }
    }

    /**
     * Length of each slide in milliseconds.
     */
    private static final long AD_DURATION = 250;

    /**
     * The second image is parked at the container's right edge and the first slide starts with no
     * delay.
     */
    private void startCycle() {
        // invisible
        secondImage.setX(container.getWidth());

        slideToNext(firstImage, secondImage, 0);
    }

    /**
     * Runs when the outgoing image finishes sliding out. That image is brought to the front and
     * placed at x equal to the container width. It becomes the incoming image of the next slide 6
     * s later, so the two views swap roles on every slide.
     */
    private void slideIn(ImageView theInImageView, int width, ImageView newInImageView) {
        container.bringChildToFront(theInImageView);
        //noinspection SuspiciousNameCombination
        theInImageView.setX(width);
        //noinspection SuspiciousNameCombination
        slideToNext(newInImageView, theInImageView, 6000);
    }

    /**
     * The chain stops if the context is gone or the activity is finishing or destroyed. Otherwise
     * the out animator's end action calls slideIn, which calls this method again, repeating every
     * 6.25 s.
     */
    public final void slideToNext(ImageView theOutImageView, ImageView theInImageView, long startDelay) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }

        // The next URL is taken before index advances. With index 0 and 2 ads, ads[1] is loaded
        // and index becomes 1.
        String nextUrl = ads.get((index + 1) % ads.size()).iconUrl;
        index++;

        // The width is read now, so both animations use the container width at the time of the
        // call.
        int width = container.getWidth();
        firstAnimator = theOutImageView
                .animate()
                .setStartDelay(startDelay)
                .setDuration(AD_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .translationX(-width)
                .withEndAction(() -> slideIn(theOutImageView, width, theInImageView));
        secondAnimator = theInImageView
                .animate()
                .setStartDelay(startDelay)
                .setDuration(AD_DURATION)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(0)
                .withStartAction(() -> loadImage(nextUrl, theInImageView));
    }

    private void loadImage(String nextUrl, ImageView theInImageView) {

        Context context = getContext();
        // Loading happens only for a live Activity context; any other context skips it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        } else {
            return;
        }

        Glide.with(context).load(nextUrl)
                .into(theInImageView);
    }

}
