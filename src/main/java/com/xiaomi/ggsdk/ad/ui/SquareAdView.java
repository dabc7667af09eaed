/*
 * Shows a square, bordered image carousel that loops through the given URLs. setImages builds a
 * padded inner container holding the first image, lays a style-chosen border drawable over it,
 * and, with more than one URL, schedules the first slide after a random 3 to 8 seconds. Each slide
 * moves the old image left out of view and the new one in from the right over 250 ms, loading the
 * next URL as the move starts; when it ends, the two ImageViews swap roles and the next slide runs
 * after 3 seconds, so the cycle repeats. Slides stop once the hosting activity is finishing or
 * destroyed.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.SquareAd;

import java.util.List;
import java.util.Random;

public final class SquareAdView extends FrameLayout {
    public ImageView nextImage;
    public ImageView currentImage;
    public ViewGroup container;
    /**
     * Counts slides performed and is never reset; the URL shown next is (currentIndex + 1) modulo
     * the list size.
     */
    public int currentIndex;
    public List<String> imageUrls;

    public SquareAdView(Context context) {
        super(context);
    }

    public SquareAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates the second of the two alternating ImageViews just off the right edge, above
     * currentImage at index 1, and slides at once since the random wait has already passed.
     */
    private void prepareNextImage() {
        nextImage = new ImageView(getContext());
        nextImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(nextImage, 1);
        nextImage.setX(container.getWidth());
        animateSlide(currentImage, nextImage, 0);
    }

    /**
     * @param currentImageView 需要被顶到上层的view
     */
    private void onSlideComplete(ImageView currentImageView, final int nextX,
                                 final ImageView nextImageView) {
        // The image that just left is raised above the other and parked one container width to the
        // right, so it slides in on top next time while the other image leaves after 3 s.
        container.bringChildToFront(currentImageView);
        currentImageView.setX(nextX);
        animateSlide(nextImageView, currentImageView, 3000);
    }

    public void setImages(int style, List<String> urls) {
        imageUrls = urls;
        container = new FrameLayout(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_4);
        container.setPadding(padding, padding, padding, padding);
        addView(container);

        currentImage = new ImageView(getContext());
        currentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // urls must be non-empty: the first entry is shown immediately.
        Glide.with(getContext()).load(urls.get(0)).into(currentImage);
        container.addView(currentImage);

        ImageView border = new ImageView(getContext());
        int borderRsc;
        // Style 0, gray and any unknown value share the gray border.
        switch (style) {
            case SquareAd.Style.BORDER_COLOR_GRAY:
            case 0:
                borderRsc = R.drawable.mi_gg_square_ad_border_gray;
                break;
            case SquareAd.Style.BORDER_COLOR_PINK:
                borderRsc = R.drawable.mi_gg_square_ad_border_pink;
                break;
            case SquareAd.Style.BORDER_COLOR_YELLOW:
                borderRsc = R.drawable.mi_gg_square_ad_border_yellow;
                break;
            case SquareAd.Style.BORDER_COLOR_BLUE:
                borderRsc = R.drawable.mi_gg_square_ad_border_blue;
                break;
            case SquareAd.Style.BORDER_COLOR_GREEN:
                borderRsc = R.drawable.mi_gg_square_ad_border_green;
                break;
            default:
                borderRsc = R.drawable.mi_gg_square_ad_border_gray;
                break;
        }
        border.setImageResource(borderRsc);
        // Added to this view after the container, so the border draws over the sliding images.
        addView(border);

        if (urls.size() > 1) {
            // nextInt(5000) yields 0 to 4999, so the first slide waits 3000 to 7999 ms.
            long delay = 3000 + new Random().nextInt(5000);
            postDelayed(this::prepareNextImage, delay);
        }
    }

    public final void animateSlide(ImageView oldImage, ImageView newImage, long delay) {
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
        // With three URLs the first slide loads index 1, then 2, then 0, following the first image
        // already showing index 0.
        String nextUrl = imageUrls.get((currentIndex + 1) % imageUrls.size());
        currentIndex++;
        // Width is read per slide and used both as the exit distance and the parking position, so
        // size changes apply from the next slide.
        int width = container.getWidth();
        oldImage.animate().setStartDelay(delay).setDuration(250)
                .setInterpolator(new AccelerateInterpolator())
                .translationX(-width)
                .withEndAction(() -> onSlideComplete(oldImage, width, newImage));

        newImage.animate()
                .setStartDelay(delay)
                .setDuration(250)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(0)
                .withStartAction(() -> {
                    // Only load while the hosting activity, if the context is one, is still alive
                    if (context instanceof Activity) {
                        Activity act = (Activity) context;
                        if (act.isDestroyed() || act.isFinishing()) {
                            return;
                        }
                    }
                    Glide.with(context).load(nextUrl).into(newImage);
                });
    }
}
