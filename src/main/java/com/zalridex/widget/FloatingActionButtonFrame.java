/*
 * A frame layout that takes on the floating action button's CoordinatorLayout behavior and hands
 * click listeners to a floating action button among its children.
 */
package com.zalridex.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implements FloatingActionButtonFrame as wrapper
 * of FloatingActionButton.
 *
 */
@CoordinatorLayout.DefaultBehavior(FloatingActionButtonFrame.BehaviorDefault.class)
public final class FloatingActionButtonFrame extends AnimatedFrameLayout {

    /**
     * Provides default behavior as type.
     *
     */
    public static class BehaviorDefault
            extends FloatingActionButton.BehaviorType<FloatingActionButtonFrame> {
    }

    public FloatingActionButtonFrame(Context context) {
        this(context, null);
    }

    public FloatingActionButtonFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
        FloatingActionButton floatingActionButton = null;

        // Only direct children are scanned and the first FloatingActionButton wins. Super is never
        // called, so the frame itself never gets the listener. With no such child, for example
        // before children are added, the listener is dropped.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof FloatingActionButton) {
                floatingActionButton = (FloatingActionButton) view;
                break;
            }
        }

        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener(listener);
        }
    }
}
