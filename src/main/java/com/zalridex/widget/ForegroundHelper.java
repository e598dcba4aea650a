/*
 * Keeps a host's foreground in step with whether it should show a default. ForegroundUpdater works
 * only through the ForegroundHost methods. It takes the default drawable from the host context's
 * theme, then adds or removes only that default.
 */
package com.zalridex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.zalridex.ResourceIds;

public final class ForegroundHelper {

	public static final class ForegroundUpdater {

		// Applies the theme's default foreground only while the host is clickable.
		public static void updateForeground(final ForegroundHost host) {
			// If the context is null or the theme gives no drawable, the default stays null and is
			// looked up again on the next call.
			if (host.getDefaultForeground() == null) {
				host.setDefaultForeground(obtainDefaultForeground(host));
			}
			final Drawable current = host.getCurrentForeground();
			final Drawable defaultForeground = host.getDefaultForeground();
			if (host.getShouldUseDefaultForeground()) {
				if (current == null) {
					host.setCurrentForeground(defaultForeground);
				}
			} else {
				// Identity comparison: only the default itself is removed, so a foreground the
				// host set itself survives when it stops being clickable.
				if (current == defaultForeground) {
					host.setCurrentForeground(null);
				}
			}
		}

		private static Drawable obtainDefaultForeground(final ForegroundHost host) {
			final Drawable result;
			final Context context = host.getCurrentContext();
			if (context == null) {
				result = null;
			} else {
				final int[] attrs = {
					ResourceIds.ClickAttrs.clickableItemForeground,
				};
				final TypedArray a = context.obtainStyledAttributes(attrs);
				try {
					result = a.getDrawable(0);
				} finally {
					a.recycle();
				}
			}
			return result;
		}
	}

	public interface ForegroundHost {

		Context getCurrentContext();

		@Nullable
		Drawable getCurrentForeground();

		void setCurrentForeground(@Nullable final Drawable drawable);

		@Nullable
		Drawable getDefaultForeground();

		void setDefaultForeground(@Nullable final Drawable drawable);

		boolean getShouldUseDefaultForeground();
	}
}
