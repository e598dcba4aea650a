package com.zalridex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Resource resizing utilities.
 */
public final class BitmapScaler {

	protected final Context context;

	public BitmapScaler(Context context) {
		this.context = context;
	}

	/**
	 * Rescales the given bitmap to the specified size according to
	 * the current configuration's screen density.
	 *
	 * @param bitmap the bitmap to be rescaled.
	 * @param newWidth the desired width of the scaled bitmap, in DP pixel units.
	 * @param newHeight the desired height of the scaled bitmap, in DP pixel units.
	 * @return the scaled bitmap object.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		// scaleDrawable relies on this check, so it never reaches context.getResources() with a
		// null context.
		if (context == null) {
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Converts DP to pixels and truncates: 33 dp at density 1.5 gives 49 px, not 50.
			int pixelsWidth = (int) (newWidth * dm.density);
			int pixelsHeight = (int) (newHeight * dm.density);
			// A size that truncates to 0 px makes createScaledBitmap throw, and the catch below
			// then returns null.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, pixelsWidth, pixelsHeight, true);
			if (scaledBitmap == null) {
				return null;
			}
			// Tagging the bitmap with the screen density keeps it from being scaled again when
			// drawn.
			scaledBitmap.setDensity(dm.densityDpi);
			return scaledBitmap;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Recursively sets the "enabled" property of a view
	 * and all its children.
	 *
	 * @param view a view.
	 * @param enabled whether to enable the view (true) or disable it (false).
	 */
	public static void setEnabledRecursive(View view, boolean enabled) {
		// Static and needs no context. Each parent is set before its children, depth first.
		if (view == null) {
			return;
		}
		view.setEnabled(enabled);
		if (!(view instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) view;
		int count = group.getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = group.getChildAt(i);
			setEnabledRecursive(child, enabled);
		}
	}

	/**
	 * Rescales the given bitmap drawable to the specified size according to
	 * the current configuration's screen density.
	 *
	 * @param drawable the drawable to be rescaled.
	 * @param newWidth the desired width of the scaled drawable, in DP pixel units.
	 * @param newHeight the desired height of the scaled drawable, in DP pixel units.
	 * @return the drawable object scaled accordingly.
	 */
	public final BitmapDrawable scaleDrawable(BitmapDrawable drawable, int newWidth, int newHeight) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap = drawable.getBitmap();
		if (bitmap == null) {
			return null;
		}
		bitmap = scaleBitmap(bitmap, newWidth, newHeight);
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable scaledDrawable = new BitmapDrawable(context.getResources(), bitmap);
		// Matches the drawable to the display density so its drawn size equals the pixel size
		// computed in scaleBitmap.
		scaledDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
		return scaledDrawable;
	}
}
