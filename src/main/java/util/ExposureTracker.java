package util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports the positions of a RecyclerView as their views come into view (are attached) and leave
 * it (are detached).
 */
public class ExposureTracker {

    public interface Listener {
        void onExposureChanged(boolean visible, int position);
    }

    /**
     * Each call adds another listener and none is ever removed, so attaching twice reports every
     * change twice.
     */
    public void attach(RecyclerView recyclerView, Listener listener) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The position can be RecyclerView.NO_POSITION when the view has no layout
                // position.
                listener.onExposureChanged(true, recyclerView.getChildLayoutPosition(view));
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                listener.onExposureChanged(false, recyclerView.getChildLayoutPosition(view));
            }
        });
    }
}
