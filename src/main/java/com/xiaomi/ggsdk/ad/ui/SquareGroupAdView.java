/*
 * Lays out its children in one row of squares whose side is the group's measured height, spaced
 * evenly so the first starts at the left edge and the last ends at the right edge.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareGroupAdView extends FrameLayout {
    public SquareGroupAdView(Context context) {
        super(context);
    }

    public SquareGroupAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareGroupAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Each child's width param is overwritten with the height spec size so children are
            // measured square.
            child.getLayoutParams().width = MeasureSpec.getSize(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //在确定好了子view 将其内部摆放在屏幕之前 所进行的操作
        int childCount = getChildCount();
        final int childHeight = getMeasuredHeight();
        final int groupWidth = getMeasuredWidth();

        //childNum-1是因为在childView f之间要隔一段空白所以n个childView f只要有n-1个空隙
        final int spacing = childCount > 1 ? ((groupWidth - childHeight * childCount) / (childCount - 1)) : 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // Example: width 1000, height 300 and three children give spacing 50 and lefts 0, 350,
            // 700; if the squares exceed the width, spacing turns negative and they overlap.
            final int childLeftRange = (childHeight + spacing) * i;
            child.layout(childLeftRange, 0, childLeftRange + childHeight, childHeight);
        }
    }
}
