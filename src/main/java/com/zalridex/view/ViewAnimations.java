/*
 * Animates view visibility changes (fade and shrink toward scale 0.1) and text swaps (fade out,
 * set, fade in) with two shared singleton animators. Callers take an animator from getInstance,
 * optionally chain the with* setters, then call animateVisibility or animateText. getInstance
 * resets the animator to its defaults, so settings from an earlier caller never carry over.
 * BaseAnimator resolves missing or negative settings to per-class defaults, and when canAnimate
 * fails the change is applied at once. Otherwise the work is posted for the next animation frame,
 * where it first cancels any animation already running on the view.
 */
package com.zalridex.view;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

public final class ViewAnimations {
	public static final Interpolator fastOutSlowIn = new android.support.v4.view.animation.FastOutSlowInInterpolator();
	public static final Interpolator overshoot = new OvershootInterpolator(1f);
	public static final Interpolator defaultOvershoot = new OvershootInterpolator();

	public static final class VisibilityAnimator extends BaseAnimator {
		private static final VisibilityAnimator instance = new VisibilityAnimator();

		public boolean animateAlpha = true;
		public boolean animateScale = true;

		public static VisibilityAnimator getInstance() {
			// The instance is shared, so every call clears the interpolator, duration and delay
			// left by the previous user.
			instance.reset();
			instance.animateAlpha = true;
			instance.animateScale = true;
			return instance;
		}

		private VisibilityAnimator() {
			// Defaults: overshoot interpolator, 275 ms duration, 225 ms start delay.
			super(defaultOvershoot, 275l, 225l);
		}

		@Override
		protected final boolean canAnimate() {
			if (!super.canAnimate()) {
				return false;
			}
			// With both effects off, animateVisibility sets the visibility directly.
			return animateAlpha || animateScale;
		}

		public final void animateVisibility(final View view, final int visibility) {
			if (view == null) {
				return;
			}
			if (!canAnimate()) {
				view.setVisibility(visibility);
				return;
			}
			// local copies for the anonymous runnables
			final Interpolator interpolator = this.interpolator;
			final boolean animateAlpha = this.animateAlpha;
			final boolean animateScale = this.animateScale;
			final long duration = this.duration;
			final long startDelay = this.startDelay;
			final Runnable runnableEnd, runnableStart;
			// Captured at call time; the posted runnable compares against this value, not the
			// visibility on the frame it runs.
			final int visibilityOld = view.getVisibility();
			// A hidden view is first set to alpha 0 and scale 0.1 and made visible so it grows in;
			// one already visible animates from its current values to full size and opacity.
			if (visibility == View.VISIBLE) {
				runnableEnd = new Runnable() {
					@Override
					public final void run() {
						if (animateAlpha) {
							ViewCompat.setAlpha(view, 1f);
						}
						if (animateScale) {
							ViewCompat.setScaleX(view, 1f);
							ViewCompat.setScaleY(view, 1f);
						}
					}
				};
				runnableStart = new Runnable() {
					@Override
					public final void run() {
						ViewCompat.animate(view).cancel();
						if (visibilityOld != visibility) {
							if (animateAlpha) {
								ViewCompat.setAlpha(view, 0f);
							}
							if (animateScale) {
								ViewCompat.setScaleX(view, 0.1f);
								ViewCompat.setScaleY(view, 0.1f);
							}
							view.setVisibility(View.VISIBLE);
						}
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
						anim.setInterpolator(interpolator);
						anim.setStartDelay(startDelay);
						anim.setDuration(duration);
						if (animateAlpha) {
							anim.alpha(1f);
						}
						if (animateScale) {
							anim.scaleX(1f);
							anim.scaleY(1f);
						}
						anim.withEndAction(runnableEnd);
						anim.withLayer();
						anim.start();
					}
				};
			} else if (visibilityOld == View.VISIBLE) {
				runnableEnd = new Runnable() {
					@Override
					public final void run() {
						view.setVisibility(visibility);
						if (animateAlpha) {
							ViewCompat.setAlpha(view, 0f);
						}
						if (animateScale) {
							ViewCompat.setScaleX(view, 0.1f);
							ViewCompat.setScaleY(view, 0.1f);
						}
					}
				};
				runnableStart = new Runnable() {
					@Override
					public final void run() {
						ViewCompat.animate(view).cancel();
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
						anim.setInterpolator(interpolator);
						anim.setStartDelay(startDelay);
						anim.setDuration(duration);
						if (animateAlpha) {
							anim.alpha(0f);
						}
						if (animateScale) {
							anim.scaleX(0.1f);
							anim.scaleY(0.1f);
						}
						anim.withEndAction(runnableEnd);
						anim.withLayer();
						anim.start();
					}
				};
			} else {// both states are hidden: no animation
				// e.g. INVISIBLE to GONE is applied without animation.
				view.setVisibility(visibility);
				return;
			}
			ViewCompat.postOnAnimation(view, runnableStart);
		}

		public final VisibilityAnimator withInterpolator(final Interpolator interpolator) {
			setInterpolator(interpolator);
			return this;
		}

		/**
		 * Null or a negative value restores the default (withDuration(-1L) gives 275). A 0 is
		 * kept, and canAnimate then rejects it, so the change is immediate.
		 */
		public final VisibilityAnimator withDuration(final Long duration) {
			setDuration(duration);
			return this;
		}

		public final VisibilityAnimator withStartDelay(final Long startDelay) {
			setStartDelay(startDelay);
			return this;
		}
	}

	public static final class TextFadeAnimator extends BaseAnimator {
		private static final TextFadeAnimator instance = new TextFadeAnimator();

		public static TextFadeAnimator getInstance() {
			instance.reset();
			return instance;
		}

		private TextFadeAnimator() {
			// Defaults: fast-out-slow-in interpolator, 250 ms, no start delay.
			super(fastOutSlowIn, 250l, 0l);
		}

		public final void animateText(final TextView view, final CharSequence sequence) {
			// TextUtils.equals treats two nulls as equal, so repeating the current text does
			// nothing.
			if (TextUtils.equals(view.getText(), sequence)) {
				return;
			}
			if (!canAnimate()) {
				view.setText(sequence);
				return;
			}
			// local copies for the anonymous runnables
			final Interpolator interpolator = this.interpolator;
			final long duration = this.duration;
			final long startDelay = this.startDelay;
			// Final step of both paths: sets the text, makes the view visible and fades it to full
			// alpha.
			final Runnable runnableShow = new Runnable() {
				@Override
				public final void run() {
					view.setText(sequence);
					view.setVisibility(View.VISIBLE);
					final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
					anim.setInterpolator(interpolator);
					anim.setDuration(duration);
					anim.alpha(1f);
					anim.withLayer();
				}
			};
			// Visible: fades out after the start delay, then runnableShow swaps the text and fades
			// back in.
			if (view.getVisibility() == View.VISIBLE) {
				final Runnable runnableHide = new Runnable() {
					@Override
					public final void run() {
						ViewCompat.animate(view).cancel();
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
						anim.setInterpolator(interpolator);
						anim.setStartDelay(startDelay);
						anim.setDuration(duration);
						anim.alpha(0f);
						anim.withEndAction(runnableShow);
						anim.withLayer();
						anim.start();
					}
				};
				ViewCompat.postOnAnimation(view, runnableHide);
			} else {
				// Not visible: the text is set at once and the view kept invisible at alpha 0. An
				// animation with no property change then only spans the delay and duration before
				// runnableShow.
				final Runnable runnableHide = new Runnable() {
					@Override
					public final void run() {
						ViewCompat.animate(view).cancel();
						view.setText(sequence);
						view.setVisibility(View.INVISIBLE);
						ViewCompat.setAlpha(view, 0f);
						final ViewPropertyAnimatorCompat anim = ViewCompat.animate(view);
						anim.setStartDelay(startDelay);
						anim.setDuration(duration);
						anim.withEndAction(runnableShow);
						anim.start();
					}
				};
				ViewCompat.postOnAnimation(view, runnableHide);
			}
		}
	}

	/**
	 * Holds the resolved settings; a field is null only when neither the given value nor the
	 * default is usable.
	 */
	static class BaseAnimator {
		Interpolator interpolator;
		Long duration;
		Long startDelay;
		private static final Interpolator nullInterpolator = null;
		private static final Long nullDuration = null;

		private final Interpolator defaultInterpolator;
		private final Long defaultDuration;
		private final Long defaultStartDelay;

		private static Interpolator pickInterpolator(final Interpolator interpolator, final Interpolator defaultInterpolator) {
			if (interpolator != null) {
				return interpolator;
			}
			if (defaultInterpolator != null) {
				return defaultInterpolator;
			}
			return nullInterpolator;
		}

		private static Long pickDuration(final Long duration, final Long defaultDuration) {
			if (duration != null && duration >= 0) {
				return duration;
			}
			if (defaultDuration != null && defaultDuration >= 0) {
				return defaultDuration;
			}
			return nullDuration;
		}

		/**
		 * Fields stay null until reset runs, so canAnimate is false for a fresh instance;
		 * getInstance resets before returning it.
		 */
		protected BaseAnimator(final Interpolator defaultInterpolator, final Long defaultDuration, final Long defaultStartDelay) {
			interpolator = nullInterpolator;
			duration = nullDuration;
			startDelay = nullDuration;
			this.defaultInterpolator = defaultInterpolator;
			this.defaultDuration = defaultDuration;
			this.defaultStartDelay = defaultStartDelay;
		}

		protected final void reset() {
			setInterpolator(nullInterpolator);
			setDuration(nullDuration);
			setStartDelay(nullDuration);
		}

		protected final void setInterpolator(final Interpolator interpolator) {
			this.interpolator = pickInterpolator(interpolator, defaultInterpolator);
		}

		protected final void setDuration(final Long duration) {
			this.duration = pickDuration(duration, defaultDuration);
		}

		protected final void setStartDelay(final Long startDelay) {
			this.startDelay = pickDuration(startDelay, defaultStartDelay);
		}

		/**
		 * Animation needs API 14 or later, a resolved interpolator, a start delay of at least 0
		 * and a duration above 0.
		 */
		protected boolean canAnimate() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return false;
			}
			if (interpolator == null) {
				return false;
			}
			return startDelay != null && startDelay >= 0 && duration != null && duration > 0;
		}

	}

	public static final class AnimationCallbacks {
		public static interface VisibilityListener {
			public void setVisibilityAnimated(final int visibility);
		}
	}
}
