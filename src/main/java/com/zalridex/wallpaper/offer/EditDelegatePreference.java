/*
 * Text-entry preference governed by a childless delegate. Its views are greyed out when the
 * delegate is inactive, and its edit dialog opens only while the delegate is active.
 * notifyStateChanged rebinds so the greyed state is recomputed.
 */
package com.zalridex.wallpaper.offer;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;

public final class EditDelegatePreference extends EditTextPreference implements DelegatingPreference {
	private final PreferenceDelegate delegate = new EditDelegate(this);
	
	public EditDelegatePreference(Context context) {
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
		delegate.applyState(view);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// Skipping super means clicking an inactive row does nothing; the check runs at click
		// time, so it reflects the registry's current state.
		if ( delegate.isActive() ) {
			super.showDialog(state);
		}
	}
	
	protected final class EditDelegate extends PreferenceDelegate {
		EditDelegate(Preference pref) {
			super(pref);
		}

		@Override
		public String getChildValue(int index) {
			return null;
		}

		@Override
		public int getChildCount() {
			return 0;
		}
	};
}
