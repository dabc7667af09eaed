/*
 * Feeds a RecyclerView with one row per AdItem, each row inflated from the SDK's icon layout.
 * Binding loads the item's icon from the local file that AdFileCache maps its URL to, and draws
 * the same frame file over every row. A click hands the bound item to the listener given at
 * construction.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;

import model.AdItem;

import java.io.File;
import java.util.List;

import util.AdFileCache;

/**
 * The items of the icon strip: each one its cached icon under the frame image.
 */
public class IconsAdAdapter extends RecyclerView.Adapter<IconsAdAdapter.ViewHolder> {

    /**
     * Receives the AdItem of the row that was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(AdItem item);
    }

    private final Context mContext;
    private final List<AdItem> mItems;
    private final File mFrameFile;
    private final OnItemClickListener mListener;

    /**
     * The list is kept as given, so getItemCount follows any later change to it.
     */
    public IconsAdAdapter(Context context, List<AdItem> items, File frameFile, OnItemClickListener listener) {
        mContext = context;
        mItems = items;
        mFrameFile = frameFile;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mi_gg_icon_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AdItem item = mItems.get(position);
        // The icon comes from the cache file, not the network, so its URL must be downloaded
        // first, as AdFileCache.cacheMaterial does.
        Glide.with(mContext).load(AdFileCache.getCachedFile(mContext, item.iconUrl)).into(holder.icon);
        Glide.with(mContext).load(mFrameFile).into(holder.frame);
        // mListener must not be null: a click calls it without a check.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final ImageView frame;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_view);
            frame = itemView.findViewById(R.id.frame_view);
        }
    }
}
