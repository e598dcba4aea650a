/*
 * Draws a bitmap clipped to a rounded rectangle and scaled to cover the drawable's bounds, with an
 * optional outline stroke. setBitmap caches the bitmap's size and drops the shader. onBoundsChange
 * turns that size and the bounds into the shader matrix. draw then builds a clamped BitmapShader
 * through prepareShader, applies the matrix, fills and strokes. One Paint serves every pass, so a
 * pass that changes it puts the old values back, and a subclass drawing after draw sees the fill
 * state.
 */
package com.zalridex.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BaseRoundedBitmapDrawable extends Drawable {
	protected BitmapShader shader = null;
	protected final RectF bounds = new RectF();
	/**
	 * Strip of height cornerRadius along the bottom edge, painted as a plain rectangle when
	 * fillBackground is false so the bottom corners come out square.
	 */
	protected final RectF bottomBounds = new RectF();
	protected final Matrix matrix = new Matrix();
	protected final float padding;
	protected final float cornerRadius;
	protected final boolean fillBackground;
	protected final int strokeColor;
	protected final float strokeWidth;
	protected final boolean hasStroke;

	/**
	 * Draw-time scale on top of the alpha folded into strokeColor; 1 draws the stroke as built.
	 */
	protected float strokeAlpha = 1f;
	protected final Paint paint;

	private Bitmap bitmap;
	private float bitmapWidth;
	private float bitmapHeight;
	private boolean hasAlpha;

	public BaseRoundedBitmapDrawable(final boolean fillBackground, final boolean drawStroke, final float strokeWidth, final int strokeColor,
			final float strokeAlpha, final int padding, final int cornerRadius) {
		matrix.reset();
		this.padding = padding;
		this.cornerRadius = cornerRadius;
		this.fillBackground = fillBackground;
		final int rSc = Color.red( strokeColor );
		final int gSc = Color.green( strokeColor );
		final int bSc = Color.blue( strokeColor );
		// The constructor's alpha is clamped to 0..1 and multiplied into the colour's own alpha
		// once, e.g. stroke alpha 200 with strokeAlpha 0.5 gives 100; the strokeAlpha field starts
		// at 1 and is applied separately at draw time.
		final float alpha = Math.max( 0f, Math.min( 1f, strokeAlpha ) );
		final int aSc = (int) ( Color.alpha( strokeColor ) * alpha );
		this.strokeColor = Color.argb( aSc, rSc, gSc, bSc );
		this.strokeWidth = strokeWidth;
		// A folded alpha that truncates to 0 (e.g. 1 times 0.5) or a width that is not positive
		// means no stroke everywhere, including the fill inset.
		this.hasStroke = drawStroke && aSc > 0 && this.strokeWidth > 0;

		paint = new Paint();
		paint.setAntiAlias( true );

		// Bounds are still empty here, so no matrix is computed, and draw paints nothing until a
		// bitmap is supplied.
		setBitmap(null);
	}

	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
		if (this.bitmap != null) {
			bitmapWidth = this.bitmap.getWidth();
			bitmapHeight = this.bitmap.getHeight();
			hasAlpha = this.bitmap.hasAlpha();
		} else {
			bitmapWidth = 0;
			bitmapHeight = 0;
			hasAlpha = false;
		}
		// Dropping the shader makes prepareShader wrap the new bitmap on the next draw.
		shader = null;
		paint.setShader(null);
		// The matrix depends on the bitmap size, so it is rebuilt for bounds already set.
		if (!getBounds().isEmpty()) {
			onBoundsChange(getBounds());
		}
		invalidateSelf();
	}

	/**
	 * Returns false without a bitmap, which makes draw skip every pass; the matrix is reapplied on
	 * each call because onBoundsChange may have changed it since the shader was built.
	 */
	protected boolean prepareShader() {
		if (shader == null && bitmap != null) {
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}
		if (shader != null) {
			shader.setLocalMatrix(matrix);
			return true;
		}
		return false;
	}

	public final void setStrokeAlpha(final float strokeAlpha) {
		this.strokeAlpha = strokeAlpha;
	}

	@Override
	public void draw(final Canvas canvas) {
		if (prepareShader()) {
			paint.setShader(shader);
			// When the stroke will be drawn, the fills shrink by strokeWidth on every side;
			// otherwise they take the full bounds.
			final float insetSize = hasStroke && strokeAlpha >= 0.003921569f ? strokeWidth : 0;// 1/255f
			if (!fillBackground) {
				final RectF bottomRect = new RectF(bottomBounds);
				bottomRect.inset(insetSize, insetSize);
				canvas.drawRect(bottomRect, paint);
			}
			final RectF fillRect = new RectF(bounds);
			fillRect.inset(insetSize, insetSize);
			canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, paint);
			if (hasStroke && strokeAlpha >= 0.003921569f) {
				// save
				final float strokeWidth = paint.getStrokeWidth();
				final int color = paint.getColor();
				final int alpha = paint.getAlpha();
				final Paint.Style style = paint.getStyle();
				final Shader shader = paint.getShader();
				// draw
				paint.setStrokeWidth(this.strokeWidth);
				// setColor also replaces the paint alpha, so the stroke uses the folded colour
				// alpha times strokeAlpha (e.g. 100 × 0.5 = 50), and the drawable's setAlpha does
				// not reach it.
				paint.setColor(strokeColor);
				paint.setAlpha((int) (paint.getAlpha() * strokeAlpha));
				paint.setStyle(Paint.Style.STROKE);
				paint.setShader(null);
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
				// restore
				paint.setStrokeWidth(strokeWidth);
				paint.setColor(color);
				paint.setAlpha(alpha);
				paint.setStyle(style);
				paint.setShader(shader);
			}
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap != null ? bitmap.getHeight() : -1;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap != null ? bitmap.getWidth() : -1;
	}

	@Override
	public int getOpacity() {
		return (!hasAlpha && paint.getAlpha() >= 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
	}

	@Override
	protected void onBoundsChange(final Rect bounds) {
		super.onBoundsChange(bounds);
		final float viewWidth = bounds.width();
		final float viewHeight = bounds.height();
		// Both rectangles are laid out from the origin using only the bounds' size.
		this.bounds.set(0f, 0f, viewWidth, viewHeight);
		bottomBounds.set(this.bounds.left, this.bounds.bottom - cornerRadius, this.bounds.right, this.bounds.bottom);
		float left = padding;
		float top = padding;
		// With no bitmap both sizes are 0, so iar is NaN and the crop branch is skipped.
		final float ar = viewWidth / viewHeight;
		final float iar = bitmapWidth / bitmapHeight;
		// A view wider than tall but narrower in ratio than the bitmap gets a centred horizontal
		// crop. Example, padding 0: bitmap 400x100 (iar 4), view 200x100 (ar 2) gives w 200, left
		// 100, right 300, a 200x100 source.
		if (ar < iar && ar > 1f) {
			final float w = bitmapWidth * (ar / iar);
			left = left + (bitmapWidth - w) * 0.5f;
		}
		final float right = bitmapWidth - left;
		final float bottom = bitmapHeight - top;
		final RectF imgRect = new RectF(left, top, right, bottom);
		// The target is a square of side max(width, height) centred on the view, and CENTER fits
		// the source inside it. In the example, size 200 gives dst (0, -50, 200, 150); the source
		// scales by 1 and centres to y 0..100, filling the view exactly.
		final float size = Math.max(viewWidth, viewHeight);
		top = -(size - viewHeight) * 0.5f;
		left = -(size - viewWidth) * 0.5f;
		final RectF dstRect = new RectF(left, top, left + size, top + size);
		matrix.reset();
		matrix.setRectToRect(imgRect, dstRect, Matrix.ScaleToFit.CENTER);
	}

	@Override
	public void setAlpha(final int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
