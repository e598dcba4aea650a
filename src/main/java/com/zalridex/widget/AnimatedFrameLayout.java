/*
 * FrameLayout whose visibility changes go through the shared ViewAnimations VisibilityAnimator
 * instance, and which does not ask the framework to delay pressed state for its children.
 */
package com.zalridex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalridex.view.ViewAnimations;

public class AnimatedFrameLayout extends FrameLayout
	implements ViewAnimations.AnimationCallbacks.VisibilityListener {

	@Override
	public boolean shouldDelayChildPressedState() {
		// False makes a touched child show its pressed state at once instead of after the tap
		// delay.
		return false;
	}

	@Override
	public void setVisibilityAnimated(final int visibility) {
		ViewAnimations.VisibilityAnimator.getInstance().animateVisibility(this, visibility);
	}

	protected AnimatedFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
