/*
 * Progress bar that meets VisibilityListener by handing visibility changes to the shared
 * VisibilityAnimator; the constructors pass straight through to ProgressBar.
 */
package com.zalridex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zalridex.view.ViewAnimations.VisibilityAnimator;
import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;

public class ProgressBarAnimator extends ProgressBar implements VisibilityListener {
	public ProgressBarAnimator(Context context) {
		super(context);
	}
	public ProgressBarAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ProgressBarAnimator(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);
	}
    /**
     * The view and the requested visibility constant go to the singleton animator, which applies
     * the change; this method does not set visibility itself.
     */
    @Override
    public void setVisibilityAnimated(int visibility) {
        VisibilityAnimator.getInstance().animateVisibility(this, visibility);
    }
}
