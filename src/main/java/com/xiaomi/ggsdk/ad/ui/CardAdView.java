/*
 * A FrameLayout subclass with only the three standard constructors and no behaviour of its own;
 * the two-argument form passes a zero default style attribute to the three-argument form.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CardAdView extends FrameLayout {


    public CardAdView(@NonNull Context context) {
        super(context);
    }

    public CardAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
