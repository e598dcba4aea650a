package com.zalridex.widget;

import android.widget.FrameLayout;

import com.zalridex.view.ViewAnimations;

public class AnimatedFrameLayout extends FrameLayout
	implements ViewAnimations.AnimationCallbacks.VisibilityListener {

	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	@Override
	public void setVisibilityAnimated(final int visibility) {
		ViewAnimations.VisibilityAnimator.getInstance().animateVisibility(this, visibility);
	}

	protected AnimatedFrameLayout() {
		super(null);
	}
}
