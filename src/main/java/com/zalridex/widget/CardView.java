/*
 * Extends the support CardView so that ForegroundHelper can manage its foreground drawable and so
 * that its visibility changes can be animated. Through the ForegroundHost methods the helper reads
 * and writes the current foreground and a separately stored default one. It also asks whether the
 * card is clickable or long-clickable. Every constructor and every change to either click flag
 * passes the card to ForegroundHelper.ForegroundUpdater.updateForeground, so the foreground is
 * looked at again whenever the answer of getShouldUseDefaultForeground can change.
 */
package com.zalridex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalridex.view.ViewAnimations;
import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;
import com.zalridex.view.ViewAnimations.VisibilityAnimator;

/**
 * Implements card view with ripple support.
 */
public class CardView extends android.support.v7.widget.CardView
        implements VisibilityListener, ForegroundHelper.ForegroundHost {

    /**
     * Default foreground kept for ForegroundHelper; it starts null and changes only through
     * setDefaultForeground.
     */
    private Drawable defaultForegroundDrawable;

    /**
     * @see android.support.v7.widget.CardView#CardView(android.content.Context)
     */
    public CardView(Context context) {
        super(context);

        defaultForegroundDrawable = null;
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see android.support.v7.widget.CardView#CardView(android.content.Context, AttributeSet)
     */
    public CardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        defaultForegroundDrawable = null;
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see android.support.v7.widget.CardView#CardView(android.content.Context,
     * android.util.AttributeSet, int)
     */
    public CardView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        defaultForegroundDrawable = null;
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getCurrentContext()
     */
    @Override
    public Context getCurrentContext() {
        return getContext();
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getCurrentForeground()
     */
    @Override
    public Drawable getCurrentForeground() {
        return getForeground();
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getDefaultForeground()
     */
    @Override
    public Drawable getDefaultForeground() {
        return defaultForegroundDrawable;
    }

    /**
     * @see ForegroundHelper.ForegroundHost#getShouldUseDefaultForeground()
     */
    @Override
    public boolean getShouldUseDefaultForeground() {
        // True when either click flag is set, so a card made clickable in XML or in code returns
        // true and a plain card returns false.
        return isClickable() || isLongClickable();
    }

    /**
     * @see android.support.v7.widget.CardView#setClickable(boolean)
     */
    @Override
    public void setClickable(boolean clickable) {
        // The flag is set before updateForeground, so getShouldUseDefaultForeground already sees
        // the new value.
        super.setClickable(clickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see ForegroundHelper.ForegroundHost#setCurrentForeground(android.graphics.drawable.Drawable)
     */
    @Override
    public void setCurrentForeground(Drawable drawable) {
        setForeground(drawable);
    }

    /**
     * @see ForegroundHelper.ForegroundHost#setDefaultForeground(android.graphics.drawable.Drawable)
     */
    @Override
    public void setDefaultForeground(Drawable drawable) {
        defaultForegroundDrawable = drawable;
    }

    /**
     * @see android.support.v7.widget.CardView#setLongClickable(boolean)
     */
    @Override
    public void setLongClickable(boolean longClickable) {
        // Same order as setClickable: the flag first, then the foreground update.
        super.setLongClickable(longClickable);
        ForegroundHelper.ForegroundUpdater.updateForeground(this);
    }

    /**
     * @see VisibilityListener#setVisibilityAnimated(int)
     */
    @Override
    public void setVisibilityAnimated(int visibility) {
        // Asking for the current visibility does nothing, so repeated calls do not restart the
        // animation.
        if (visibility != getVisibility()) {
            // GONE is applied at once without animation, so the card leaves the layout
            // immediately. VISIBLE or INVISIBLE go through the animator, which starts after a 150
            // ms delay and runs for 375 ms on a fast-out-slow-in curve.
            if (visibility == View.GONE) {
                setVisibility(visibility);
            } else {
                VisibilityAnimator.getInstance()
                        .withInterpolator(ViewAnimations.fastOutSlowIn)
                        .withStartDelay(150L)
                        .withDuration(375L)
                        .animateVisibility(this, visibility);
            }
        }
    }
}
