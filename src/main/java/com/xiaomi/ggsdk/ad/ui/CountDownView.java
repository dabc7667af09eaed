/*
 * Displays a skip countdown. setupViews builds one styled label during construction. start stores
 * a count and a listener. tick then reposts itself every second, writing the count into the label
 * and decrementing it until it reaches zero, where the listener fires. Only the attribute-taking
 * constructors exist, so the view is built with an AttributeSet argument.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.xiaomi.ggsdk.R;

/**
 * 倒计时
 */
public class CountDownView extends FrameLayout {

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * The value shown by the next tick; it is decremented right after being displayed.
     */
    public int count;
    /**
     * Cleared when it fires, so each start delivers at most one onFinish.
     */
    public OnFinishListener callback;


    public TextView label;

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * Builds one wrap_content label inside a transparent frame. The label has no text until
     * start().
     */
    public final void setupViews() {
        Context context = getContext();

        setBackgroundColor(Color.TRANSPARENT);

        label = new TextView(context);
        label.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.mi_gg_count_down_bg, null));
        float textSize = context.getResources().getDimension(R.dimen.mi_gg_text_size_sp_10);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.mi_gg_white_trans_80, null));
        int dp10 = (int) context.getResources().getDimension(R.dimen.mi_gg_dp_10);
        int dp5 = (int) context.getResources().getDimension(R.dimen.mi_gg_dp_5);
        label.setPadding(dp10, dp5, dp10, dp5);

        // label, wrap_content, wrap_content
        LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The frame's vertical padding is twice the label's, and its horizontal padding matches
        // the label's.
        int verticalPadding = dp5 * 2;
        setPadding(dp10, verticalPadding, dp10, verticalPadding);

        addView(label, labelParams);
    }

    /**
     * Shows the seconds left with the word for skip, counts down once a second and calls the
     * listener once, at zero.
     */
    public void start(int count, OnFinishListener callback) {
        this.count = count;
        this.callback = callback;
        tick();
    }

    /**
     * For example, start(3) shows 3, 2 and 1 at 0, 1 and 2 seconds and fires the listener at 3
     * seconds. A count of zero or less fires the listener at once and leaves the label as it was.
     */
    private void tick() {
        if (count <= 0) {
            OnFinishListener finished = callback;
            // Nulled before the call, so another tick chain reaching zero later finds no listener
            // and cannot fire it twice.
            callback = null;
            if (finished != null) {
                finished.onFinish();
            }
            return;
        }
        label.setText(getContext().getString(R.string.mi_gg_count_down_skip, count));
        count--;
        // The method reference is posted on this view's handler, so the chain continues until
        // count reaches zero.
        postDelayed(this::tick, 1000);
    }
}
