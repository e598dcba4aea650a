/*
 * A LinearLayoutCompat that hands animated visibility changes to the animator from
 * VisibilityAnimator.getInstance and shows its children's pressed state without the usual tap
 * delay. The constructors only forward to the superclass.
 */
package com.zalridex.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;

import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;
import com.zalridex.view.ViewAnimations.VisibilityAnimator;

/**
 * Implements LinearLayoutCompat with animated visibility changes.
 */
public class LinearLayoutAnimator extends LinearLayoutCompat implements VisibilityListener {

    /**
     * @see android.support.v7.widget.LinearLayoutCompat#LinearLayoutCompat(android.content.Context)
     */
    public LinearLayoutAnimator(Context context) {
        super(context);
    }

    /**
     * @see android.support.v7.widget.LinearLayoutCompat#LinearLayoutCompat(android.content.Context, android.util.AttributeSet)
     */
    public LinearLayoutAnimator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * @see android.support.v7.widget.LinearLayoutCompat#LinearLayoutCompat(android.content.Context, android.util.AttributeSet, int)
     */
    public LinearLayoutAnimator(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * @see VisibilityListener#setVisibilityAnimated(int)
     */
    @Override
    public void setVisibilityAnimated(int visibility) {
        // Every value goes to the animator as given, without the visibility check or the timing
        // that CardView applies.
        VisibilityAnimator.getInstance()
                .animateVisibility(this, visibility);
    }

    /**
     * Shows the pressed state of children without delay.
     *
     * @return {@code false}
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        // ViewGroup returns true here, which makes a child wait for the tap timeout before showing
        // pressed. With false the child shows it on touch down, unless an ancestor further up
        // still asks for a delay.
        return false;
    }
}
