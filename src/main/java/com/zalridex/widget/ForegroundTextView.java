/*
 * An AppCompatTextView that draws a foreground drawable over its text. The drawable comes from XML
 * attributes, from setForeground, or from ForegroundHelper, which installs a themed default while
 * the view is clickable or long-clickable. setForegroundImpl is where the drawable is swapped and
 * wired to this view. onDraw places it using foregroundGravity and the boundsChanged flag. The
 * state, hotspot and jump overrides keep the drawable's look in step with the view.
 */
package com.zalridex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zalridex.ResourceIds;

public class ForegroundTextView extends AppCompatTextView implements ForegroundHelper.ForegroundHost {

	@Nullable
	private Drawable defaultForeground = null;

	@Nullable
	private Drawable foreground = null;
	private final Rect containerBounds = new Rect();
	private final Rect gravityBounds = new Rect();

	/**
	 * With FILL the foreground stretches over the whole container unless XML or
	 * setForegroundGravity gives another gravity.
	 */
	private int foregroundGravity = Gravity.FILL;

	/**
	 * When true the foreground covers the full view, padding included; when false onDraw insets it
	 * by the padding.
	 */
	protected boolean foregroundInsidePadding = true;

	/**
	 * Set by onSizeChanged, by onLayout when the frame changed, and when the foreground or its
	 * gravity changes. onDraw clears it, so bounds are recomputed at most once per change.
	 */
	boolean boundsChanged = false;

	public ForegroundTextView(final Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public ForegroundTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs, 0);
		initAttributes(context, attrs, 0);
	}

	public ForegroundTextView(final Context context, final AttributeSet attrs,
		final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Reads gravity, drawable and the inside-padding flag only when attributes are given.
	 * updateForeground runs in every case, so the default foreground follows the current clickable
	 * state.
	 */
	private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		if (attrs != null) {
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ForegroundTextView, defStyle, 0);

			foregroundGravity = typedArray.getInt(ResourceIds.Styleable.ForegroundTextView_android_foregroundGravity, foregroundGravity);

			final Drawable drawable = typedArray.getDrawable(ResourceIds.Styleable.ForegroundTextView_android_foreground);
			if (drawable != null) {
				setForegroundImpl(drawable);
			}

			foregroundInsidePadding = typedArray.getBoolean(ResourceIds.Styleable.ForegroundTextView_foregroundInsidePadding, true);

			typedArray.recycle();
		}
		ForegroundHelper.ForegroundUpdater.updateForeground(this);
	}

	@TargetApi(21)
	@Override
	@CallSuper
	public void drawableHotspotChanged(final float x, final float y) {
		if (Build.VERSION.SDK_INT >= 21) {
			super.drawableHotspotChanged(x, y);

			if (foreground != null) {
				foreground.setHotspot(x, y);
			}
		}
	}

	@Override
	@CallSuper
	public void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful drawables are updated, such as a selector or ripple that changes when
		// pressed.
		if (foreground != null && foreground.isStateful()) {
			foreground.setState(getDrawableState());
		}
	}

	@Override
	public Context getCurrentContext() {
		return getContext();
	}

	@Nullable
	@Override
	public Drawable getCurrentForeground() {
		return getForegroundImpl();
	}

	@Nullable
	@Override
	public Drawable getDefaultForeground() {
		return defaultForeground;
	}

	@Nullable
	@TargetApi(23)
	@Override
	public Drawable getForeground() {
		return getForegroundImpl();
	}

	public int getForegroundGravity() {
		return foregroundGravity;
	}

	@Nullable
	protected Drawable getForegroundImpl() {
		return foreground;
	}

	@Override
	public boolean getShouldUseDefaultForeground() {
		// Either flag is enough; setClickable and setLongClickable re-run the updater, so the
		// default foreground follows changes to both.
		return isClickable() || isLongClickable();
	}

	@Override
	@CallSuper
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null) {
			foreground.jumpToCurrentState();
		}
	}

	@Override
	@CallSuper
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final Drawable foreground = this.foreground;
		if (foreground != null) {
			// Foreground bounds are recomputed only after a size, layout, foreground or gravity
			// change.
			if (boundsChanged) {
				boundsChanged = false;
				final Rect containerBounds = this.containerBounds;
				final Rect gravityBounds = this.gravityBounds;
				// Sizes come from the frame, so the container is in the view's own coordinates
				// starting at 0,0.
				final int w = getRight() - getLeft();
				final int h = getBottom() - getTop();

				if (foregroundInsidePadding) {
					containerBounds.set(0, 0, w, h);
				} else {
					// Example: a 200x100 view with 10px padding on every side gives a container of
					// (10,10)-(190,90).
					containerBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
				}

				// Gravity.apply places a box of the drawable's intrinsic size inside the
				// container. For example, CENTER with a 24x24 drawable in (0,0)-(200,100) gives
				// (88,38)-(112,62), while FILL makes the result equal the container.
				Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
					foreground.getIntrinsicHeight(), containerBounds, gravityBounds);

				foreground.setBounds(gravityBounds);
			}
			foreground.draw(canvas);
		}
	}

	@Override
	@CallSuper
	public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real change of the frame marks the bounds stale; a layout pass that keeps the
		// same frame leaves them.
		if (changed) {
			boundsChanged = true;
		}
	}

	@Override
	@CallSuper
	protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		boundsChanged = true;
	}

	@Override
	public void setClickable(final boolean clickable) {
		super.setClickable(clickable);
		ForegroundHelper.ForegroundUpdater.updateForeground(this);
	}

	@Override
	public void setCurrentForeground(@Nullable final Drawable drawable) {
		setForegroundImpl(drawable);
	}

	@Override
	public void setDefaultForeground(@Nullable final Drawable drawable) {
		defaultForeground = drawable;
	}

	@TargetApi(23)
	@Override
	public void setForeground(final Drawable drawable) {
		setForegroundImpl(drawable);
	}

	public void setForegroundGravity(int foregroundGravity) {
		if (this.foregroundGravity != foregroundGravity) {
			// Missing axes get defaults: CENTER_VERTICAL alone becomes CENTER_VERTICAL|START, and
			// a value with no vertical bits gets TOP.
			if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
				foregroundGravity |= Gravity.START;
			}
			if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				foregroundGravity |= Gravity.TOP;
			}
			this.foregroundGravity = foregroundGravity;

			if (this.foregroundGravity == Gravity.FILL && foreground != null) {
				Rect padding = new Rect();
				foreground.getPadding(padding);
			}
			// requestLayout may leave the frame unchanged, so the flag is what makes the next
			// onDraw reposition the drawable.
			boundsChanged = true;
			requestLayout();
		}
	}

	protected void setForegroundImpl(@Nullable final Drawable drawable) {
		if (foreground != drawable) {
			if (foreground != null) {
				// The old drawable is detached and its scheduled frames cancelled, so it can no
				// longer invalidate or animate this view.
				foreground.setCallback(null);
				unscheduleDrawable(foreground);
			}

			foreground = drawable;

			if (drawable != null) {
				// A view marked will-not-draw may skip onDraw; clearing the flag lets onDraw paint
				// the foreground.
				setWillNotDraw(false);
				// As callback, this view receives the drawable's redraw and animation requests,
				// which verifyDrawable must accept.
				drawable.setCallback(this);
				if (drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
				if (foregroundGravity == Gravity.FILL) {
					Rect padding = new Rect();
					drawable.getPadding(padding);
				}
			} else {
				// The text is still drawn without a foreground.
				setWillNotDraw(false);
			}
			// The new drawable gets its bounds at the next draw, even when the layout stays.
			boundsChanged = true;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setLongClickable(final boolean longClickable) {
		super.setLongClickable(longClickable);
		ForegroundHelper.ForegroundUpdater.updateForeground(this);
	}

	@Override
	protected boolean verifyDrawable(final Drawable who) {
		// View honours invalidate and scheduling requests only from drawables this returns true
		// for, so without the foreground check an animated foreground would not redraw.
		return super.verifyDrawable(who) || who == foreground;
	}
}
