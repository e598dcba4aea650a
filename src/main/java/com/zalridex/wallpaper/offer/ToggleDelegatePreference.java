/*
 * Checkbox preference whose delegate has exactly two child values, the strings "true" and "false".
 * Since isActive needs more than one matching child, the row is enabled only when the registry
 * matches both values against this key.
 */
package com.zalridex.wallpaper.offer;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public final class ToggleDelegatePreference extends BaseCheckPreference implements DelegatingPreference {
	private final PreferenceDelegate delegate = new ToggleDelegate(this);
	
	public ToggleDelegatePreference(Context context) {
		super(context);
	}

	@Override
	public void notifyStateChanged() {
		notifyChanged();
	}

	@Override
	public PreferenceDelegate getDelegate() {
		return delegate;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Applied after super binds so the delegate's enabled state overrides the checkbox's own.
		delegate.applyState(view);
	}
	
	protected final class ToggleDelegate extends PreferenceDelegate {
		ToggleDelegate(Preference pref) {
			super(pref);
		}

		@Override
		public String getChildValue(int index) {
			// Index 0 gives "true"; every other index gives "false".
			return index == 0 ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
		}

		@Override
		public int getChildCount() {
			return 2;
		}
	};
}
