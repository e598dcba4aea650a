/*
 * Paints a vertical colour gradient, from startColor at the top to endColor at the bottom, over
 * the rounded bitmap and inside the stroke. The LinearGradient is cached and rebuilt in
 * prepareShader, which the base draw calls before its fills. The cache is dropped on a bounds
 * change, a new bitmap, or gradientAlpha crossing the 1/255 threshold, and draw paints the
 * gradient after the base passes.
 */
package com.zalridex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public final class RoundedGradientDrawable extends BaseRoundedBitmapDrawable {
	protected final int startColor;
	protected final int endColor;

	protected final RectF gradientBounds = new RectF();

	private LinearGradient gradient = null;

	private boolean gradientEnabled = true;

	protected float gradientAlpha = 1f;

	public RoundedGradientDrawable(final boolean fillBackground, final boolean drawStroke, final float strokeWidth, final int strokeColor,
			final float strokeAlpha, final int startColor, final int endColor, final int padding, final int cornerRadius) {
		super(fillBackground, drawStroke, strokeWidth, strokeColor, strokeAlpha, padding, cornerRadius);
		this.startColor = startColor;
		this.endColor = endColor;
	}

	/**
	 * Values below 1/255 turn the gradient off; the cache is dropped only when that on/off state
	 * flips, because the alpha itself is applied on each draw.
	 */
	public final void setGradientAlpha(final float gradientAlpha) {
		this.gradientAlpha = gradientAlpha;
		final boolean gradientEnabled = this.gradientAlpha >= 0.003921569f;// 1/255f
		if (this.gradientEnabled != gradientEnabled) {
			this.gradientEnabled = gradientEnabled;
			gradient = null;
		}
	}

	@Override
	public final void setBitmap(final Bitmap bitmap) {
		super.setBitmap(bitmap);
		gradient = null;
	}

	@Override
	protected final boolean prepareShader() {
		if (super.prepareShader()) {
			if (gradientEnabled && gradient == null) {
				gradientBounds.set(bounds);
				// The inset follows hasStroke alone, so the gradient keeps clear of the stroke
				// area even when a zero draw-time stroke alpha hides it.
				if (hasStroke) {
					gradientBounds.inset(strokeWidth, strokeWidth);
				}
				gradient = new LinearGradient(gradientBounds.left, gradientBounds.top, gradientBounds.left, gradientBounds.bottom, startColor,
						endColor, Shader.TileMode.CLAMP);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void draw(final Canvas canvas) {
		super.draw(canvas);
		// The gradient pass reuses the base paint. Alpha is restored afterwards; the shader is
		// left set because the base draw sets its own before each fill. Without a bitmap no
		// gradient is built, and nothing is drawn.
		if (gradientEnabled && gradient != null) {
			final int oldAlpha = paint.getAlpha();
			// Scaled from the drawable alpha, e.g. 255 × 0.5 gives 127.
			paint.setAlpha((int) (oldAlpha * gradientAlpha));
			paint.setShader(gradient);
			// Only the rounded rectangle is covered, so the squared bottom strip drawn when
			// fillBackground is false gets no gradient.
			canvas.drawRoundRect(gradientBounds, cornerRadius, cornerRadius, paint);
			paint.setAlpha(oldAlpha);
		}
	}

	@Override
	protected final void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		gradient = null;
	}
}
