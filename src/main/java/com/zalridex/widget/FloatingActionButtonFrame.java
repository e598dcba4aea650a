package com.zalridex.widget;

import android.support.design.widget.CoordinatorLayout;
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

    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
        // The listener goes to the first direct FloatingActionButton child, not to the frame.
        // Nested buttons are not searched, and without such a child the call is ignored.
        FloatingActionButton floatingActionButton = null;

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
