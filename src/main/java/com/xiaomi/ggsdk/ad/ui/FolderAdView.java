/*
 * Shows ads as a full-window overlay with a 3-column grid, added to the activity's decor view.
 * show sizes the grid from the window height and fades it in over 250 ms. Tapping the backdrop
 * dismisses the overlay. Tapping a cell jumps to that ad's link, tracks the click, notifies the
 * click listener and dismisses. dismiss fades the overlay out, removes it from its parent and then
 * calls the dismiss listener. The FolderAdView instance is never added to the window; it only
 * carries the dismiss listener.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.GameItem;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import stats.AdTracker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import util.AdJumper;

public class FolderAdView extends FrameLayout {

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Binds each grid cell to one GameItem by position, reusing cells through a ViewHolder stored
     * in the view tag.
     */
    public static final class GridAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameItem item = items.get(position);

            // A holder is created only when a new cell is inflated; recycled cells keep theirs in
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.mi_gg_folder_grid_cell, null);

                ImageView icon = convertView.findViewById(R.id.icon);
                TextView title = convertView.findViewById(R.id.name);

                ViewHolder holder = new ViewHolder(title, icon);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            String url = item.iconUrl;
            // The icon and title are reloaded on every bind, so a recycled cell shows its new
            // item.
            Glide.with(context).load(url).into(holder.icon);

            String name = item.name;
            holder.title.setText(name);

            return convertView;
        }

        public static class ViewHolder {
            public final TextView title;
            public final ImageView icon;

            public ViewHolder(TextView title, ImageView icon) {
                this.title = title;
                this.icon = icon;
            }
        }

        public final List<GameItem> items;
        public final Context context;

        public GridAdapter(Context context, List<GameItem> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Nullable
        @Override
        public Object getItem(int i) {
            // Clicks read the item from the data list by position, not through this method.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    public FolderAdView(@NonNull Context context) {
        super(context);
    }

    public FolderAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void show(Activity activity, List<GameItem> data, View.OnClickListener itemClickListener) {

        // maxRows depends on the decor view's current height.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

        // Row height is the icon plus a title line at 1.4 × text size plus a gap. maxRows is how
        // many rows fit below the title area, minus two rows of margin, capped at 5.
        float rowHeight = (float) ((activity.getResources().getDimension(R.dimen.mi_gg_dp_80) + activity.getResources().getDimension(R.dimen.mi_gg_text_size_sp_13) * 1.4d) + activity.getResources().getDimension(R.dimen.mi_gg_dp_4));
        float titleHeight = (float) ((activity.getResources().getDimension(R.dimen.mi_gg_dp_33) * 2.0f) + activity.getResources().getDimension(R.dimen.mi_gg_dp_28) + (activity.getResources().getDimension(R.dimen.mi_gg_text_size_sp_23) * 1.4d));
        float decorHeight = (decorView.getHeight() - titleHeight) - (2.0f * rowHeight);
        // Example: decor 2000 px, title area 400 px and rows of 300 px give 2000 − 400 − 600 =
        // 1000, then 1000 / 300 = 3 rows.
        int maxRows = Math.min(((int) decorHeight) / ((int) rowHeight), 5);

        RelativeLayout root = (RelativeLayout) View.inflate(activity, R.layout.mi_gg_folder_ad, null);

        root.setOnClickListener(view -> dismiss(view));
        ViewGroup.LayoutParams rootLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootLP);
        decorView.addView(root);
        // The overlay starts transparent and fades to full alpha at the end of show.
        root.setAlpha(0);

        root.setVisibility(View.VISIBLE);

        GridView gridView = root.findViewById(R.id.gridView);
        LinearLayout.LayoutParams gridLP = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // Rounds up size / 3, so 7 items need 3 rows.
        int rows = (data.size() + 3 - 1) / 3;
        float gridHeight = Math.min(rows, maxRows);
        gridHeight += gridHeight < rows ? 0.5f : 0;  // half a row more when not all rows fit
        gridHeight *= rowHeight;
        // Example: 7 items, maxRows 2, rows of 300 px, a 30 px gap: 2 + 0.5 = 2.5 rows, 750 px,
        // plus one gap, 780 px. With 5 items and maxRows 3: 600 + 30 = 630 px.
        gridHeight += (Math.min(rows, maxRows) - 1) * activity.getResources().getDimension(R.dimen.mi_gg_dp_13);
        gridLP.height = (int) gridHeight;

        GridAdapter adapter = new GridAdapter(activity, data);
        gridView.setAdapter(adapter);

        // The click lambda reaches the overlay and activity only through weak references;
        // whichever has been collected is skipped.
        WeakReference<View> viewWeakReference = new WeakReference<>(root);
        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        gridView.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    onItemClick(activityWeakReference, data, itemClickListener, viewWeakReference, adapterView, view, position, id);
                }
        );

        root.animate().alpha(1).setDuration(250);
    }

    /**
     * The jump and click tracking run only while the activity exists. The click listener is always
     * called. Dismissal uses whatever dismiss listener is set at click time.
     */
    private void onItemClick(WeakReference<Activity> activityWeakReference, List<GameItem> data, View.OnClickListener itemClickListener, WeakReference<View> viewWeakReference, AdapterView<?> adapterView, View view, int position, long id) {
        Activity activity = activityWeakReference.get();
        if (activity != null) {
            GameItem item = data.get(position);

            AdJumper.jump(activity, item.link);

            // track
            final Map<String, Object> trackParams = AdTracker.itemParams(item);

            AdTracker.track("Ad_Moregame_Click", trackParams);
        }

        if (itemClickListener != null) {
            itemClickListener.onClick(null);
        }

        View overlay = viewWeakReference.get();
        if (overlay == null) {
            return;
        }
        dismiss(overlay, dismissListener);
    }

    /**
     * Read only when dismissal happens, so it can be set any time before that.
     */
    public OnDismissListener dismissListener;

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private void dismiss(View view) {
        dismiss(view, dismissListener);
    }

    /**
     * A null view is ignored. If the fade is cancelled, the view stays in place and the listener
     * is not called.
     */
    public static void dismiss(View view, OnDismissListener dismissListener) {
        if (view == null) {
            return;
        }
        view.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The parent may already be null if the view was removed elsewhere.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
