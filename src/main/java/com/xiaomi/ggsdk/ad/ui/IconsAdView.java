/*
 * Shows a horizontal row of icon ads over a cached background image. bindIcons inflates the layout
 * and wires the RecyclerView to the caller's adapter with a horizontal layout manager. It attaches
 * an ExposureTracker whose callbacks go to updateItemExposure, and adds the layout full width.
 * Once the background view first lays out, decorate sets the background and adds item spacing
 * based on the measured width. updateItemExposure records a view event each time a position
 * becomes visible after being hidden.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.IconsAdAdapter;

import model.AdInfo2;
import model.AdItem;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import stats.AdTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import util.AdFileCache;
import util.AdLog;
import util.ExposureTracker;
import util.NinePatchUtil;

public final class IconsAdView extends FrameLayout {


    /**
     * itemPosList holds the positions counted as visible. An event is tracked only when a position
     * newly joins the list, and removal on hide lets the next appearance track again. A position
     * with no item is logged and gets no event but stays listed, so it is not retried while
     * listed.
     */
    public static void updateItemExposure(ArrayList<Integer> itemPosList, AdInfo2 adInfo, boolean visible, int position) {
        if (visible) {
            if (!itemPosList.contains(position)) {
                itemPosList.add(position);

                AdItem adItem = null;
                try {
                    adItem = adInfo.items.get(position);
                } catch (Exception e) {
                    AdLog.error("ggsdk-iconsad", e.getMessage(), e);
                    return;
                }
                final Map<String, Object> trackParams = AdTracker.iconParams(adItem.id, position, adItem.count);

                AdTracker.track("Ad_ICONS_Item_View", trackParams);
            }
        } else {
            // The cast selects remove(Object), so the position is removed by value rather than by
            // index.
            itemPosList.remove((Integer) position);
        }
    }

    /**
     * The whole setup runs inside a try; any exception is logged and leaves whatever was already
     * built in place.
     */
    public void bindIcons(AdInfo2 adInfo, IconsAdAdapter adapter) {
        // 绑定数据
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final WeakReference<Context> contextWeakRef = new WeakReference<>(context);

        try {

            RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.mi_gg_icons_ad, null);
            final ImageView bgFrame = layout.findViewById(R.id.bg_frame_view);
            final RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);

            // The background comes from the cache entry for adInfo.url; a ".9.png" suffix selects
            // the nine-patch path.
            final File bgFile = AdFileCache.getCachedFile(getContext(), adInfo.url);
            final boolean is9Patch = adInfo.url.endsWith(".9.png");

            final WeakReference<ImageView> bgFrameRef = new WeakReference<>(bgFrame);
            final WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(recyclerView);
            // A one-shot listener: it removes itself on its first call and posts decorate, so the
            // background and spacing are set once, after layout gives the frame a width.
            bgFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            final ImageView bgFrame = bgFrameRef.get();
                            if (bgFrame == null) {
                                return;
                            }
                            bgFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            bgFrame.post(() -> {
                                decorate(
                                        contextWeakRef,
                                        bgFrame,
                                        is9Patch,
                                        bgFile,
                                        recyclerViewRef
                                );
                            });
                        }

                        private void decorate(
                                WeakReference<Context> contextWeakRef,
                                ImageView bgFrame,
                                boolean is9Patch,
                                File bgFile,
                                WeakReference<RecyclerView> recyclerViewRef) {

                            Context context = contextWeakRef.get();
                            if (context == null) {
                                return;
                            }

                            // The width is zero if the frame was never measured; the scaling and
                            // spacing below both skip that case.
                            int frameWidth = bgFrame.getMeasuredWidth();

                            if (is9Patch) {
                                // A nine-patch background is set as is, with no change to the
                                // frame height.
                                Bitmap bitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                                bgFrame.setBackground(NinePatchUtil.create(getResources(), bitmap));
                            } else {
                                Drawable drawable = Drawable.createFromPath(bgFile.getAbsolutePath());
                                if (drawable != null) {
                                    int imageHeight = drawable.getIntrinsicHeight();
                                    int imageWidth = drawable.getIntrinsicWidth();
                                    // The checks rule out division by zero and an unmeasured
                                    // frame.
                                    if (imageWidth > 0 && frameWidth > 0) {

                                        ViewGroup.LayoutParams layoutParams = bgFrame.getLayoutParams();
                                        // The height keeps the image's aspect ratio at the frame's
                                        // width, computed in double. Example: a 1080×300 image in
                                        // a 720 px frame gives 300 × 720 / 1080 = 200 px.
                                        layoutParams.height = (int) ((double) imageHeight * frameWidth / imageWidth);
                                        bgFrame.setLayoutParams(layoutParams);
                                    }
                                    // The image is still loaded when the height cannot be
                                    // computed.
                                    Glide.with(context).load(bgFile).into(bgFrame);
                                }
                            }

                            RecyclerView recyclerView = recyclerViewRef.get();
                            if (frameWidth > 0 && recyclerView != null) {
                                // interval = (width - 2 * 18dp - 4 * 66dp) / 3, split on both sides of an item
                                double interval =
                                        (frameWidth -
                                                recyclerView
                                                        .getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.mi_gg_dp_18
                                                        )
                                                * 2 -
                                                recyclerView
                                                        .getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.mi_gg_dp_66
                                                        )
                                                * 4) / 3;
                                // The division by 3 above is integer division. Example: width
                                // 1080, 54 px margins and 198 px icons give (1080 − 108 − 792) / 3
                                // = 60, so 30 px per side.
                                interval = interval / 2.0;
                                int realInterval = (int) interval;
                                // Negative when four icons plus margins exceed the width; 10dp per
                                // side is used instead.
                                if (realInterval < 0) {
                                    realInterval =
                                            recyclerView
                                                    .getResources()
                                                    .getDimensionPixelSize(
                                                            R.dimen.mi_gg_dp_10
                                                    );
                                }
                                // 动态边距
                                recyclerView.addItemDecoration(new SpacingItemDecoration(realInterval, 0));
                            }
                        }
                    }
            );

            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);

            ExposureTracker tracker = new ExposureTracker();
            ArrayList<Integer> itemPosList = new ArrayList<>();
            // Each visibility change goes to updateItemExposure with this binding's own position
            // list.
            tracker.attach(recyclerView, (visible, position) -> {
                updateItemExposure(itemPosList, adInfo, visible, position);
            });

            addView(layout);

            // addView without params gave the layout default params, which are then set to full
            // width and content height.
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            AdLog.error("ggsdk-iconsad", e.getMessage(), e);
        }
    }

    /**
     * Gives each item spacing on both sides, so neighbours are 2 × spacing apart; the first item's
     * left offset is replaced by firstItemLeft.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        public final int spacing;
        public final int firstItemLeft;

        public SpacingItemDecoration(int spacing, int firstItemLeft) {
            this.spacing = spacing;
            this.firstItemLeft = firstItemLeft;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   RecyclerView parent, @NonNull RecyclerView.State state) {
            // 设置上下左右的间距
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.top = 0;
            outRect.bottom = 0;

            // 第一个项的左边距
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.left = firstItemLeft;
            }
        }
    }

    public IconsAdView(@NonNull Context context) {
        super(context);
    }

    public IconsAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
