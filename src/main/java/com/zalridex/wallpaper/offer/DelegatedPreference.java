/*
 * Plain preference whose greyed-out look is driven by a delegate with no child values, so its
 * active check matches an empty value against this preference's key. Each bind re-applies that
 * state, and notifyStateChanged forces a rebind.
 */
package com.zalridex.wallpaper.offer;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public final class DelegatedPreference extends Preference implements DelegatingPreference {
	private final PreferenceDelegate delegate = new PassiveDelegate(this);
	
	public DelegatedPreference(Context context) {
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
		// Runs after the default binding so the delegate's enabled state overrides whatever super
		// set on the views.
		delegate.applyState(view);
	}
	
	/** 
	 * A delegate without child values. 
	 */
	protected final class PassiveDelegate extends PreferenceDelegate {
		PassiveDelegate(Preference pref) {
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
