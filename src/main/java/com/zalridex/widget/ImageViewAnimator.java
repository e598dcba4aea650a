/*
 * An AppCompat image view that hands every animated visibility change to the animator from
 * VisibilityAnimator.getInstance; the constructors only pass their arguments to the superclass.
 */
package com.zalridex.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;
import com.zalridex.view.ViewAnimations.VisibilityAnimator;

/**
 * Implements ImageView with animated visibility changes.
 */
public class ImageViewAnimator extends AppCompatImageView implements VisibilityListener {

    /**
     * @see android.support.v7.widget.AppCompatImageView#AppCompatImageView(android.content.Context)
     */
    public ImageViewAnimator(Context context) {
        super(context);
    }

    /**
     * @see android.support.v7.widget.AppCompatImageView#AppCompatImageView(android.content.Context, android.util.AttributeSet)
     */
    public ImageViewAnimator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * @see android.support.v7.widget.AppCompatImageView#AppCompatImageView(android.content.Context, android.util.AttributeSet, int)
     */
    public ImageViewAnimator(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * @see VisibilityListener#setVisibilityAnimated(int)
     */
    @Override
    public void setVisibilityAnimated(int visibility) {
        // Unlike CardView, there is no check against the current visibility, no immediate path for
        // GONE, and no interpolator, delay or duration is set before animateVisibility. Each
        // request, repeated or not, reaches the animator as given.
        VisibilityAnimator.getInstance()
                .animateVisibility(this, visibility);
    }
}
