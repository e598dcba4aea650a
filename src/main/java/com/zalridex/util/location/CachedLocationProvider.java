/*
 * Keeps a last-known location in shared preferences and passes every location it sees to the
 * callback. The constructor reads the cached time, latitude and longitude and, when all three are
 * present, hands that cached fix to the callback before returning. Later fixes from
 * fetchLastLocation or a(Location) go to the callback and are stored only if newer than the cached
 * one. a(Bundle) builds a 30-minute request with this object as listener and calls
 * fetchLastLocation once the result reports success. apiClient starts null and is assigned from
 * outside.
 */
package com.zalridex.util.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.util.reference.ContextWrappers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.c;
import com.google.android.gms.location.d;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for the Google Play service API.
 */
public final class CachedLocationProvider implements

		f.b,
		f.c,
		c {

	public interface LocationCallback {

		void onLocation(Location location);
	}

	public f apiClient;

	public final ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl contextRef;

	private final LocationCallback callback;

	public CachedLocationProvider(Context context, LocationCallback callback) {
		this.apiClient = null;
		this.contextRef = new ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl(context);
		this.callback = callback;

		Location loc = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			long cachedTime = preferences.getLong("cached_time", 0);
			if (cachedTime > 0) {
				// A stored value at or below -180 counts as missing, so a longitude of exactly
				// -180.0 rejects the whole cache.
				double cachedLat = preferences.getFloat("cached_lat", -180.0f);
				if (!(cachedLat <= (-180.0))) {
					double cachedLong = preferences.getFloat("cached_long", -180.0f);
					if (!(cachedLong <= (-180.0))) {
						loc = new Location(this.getClass().getName());
						loc.setTime(cachedTime);
						loc.setLatitude(cachedLat);
						loc.setLongitude(cachedLong);
					}
				}
			}
		}

		if (loc != null) {
			// The cached fix is delivered synchronously, while the object is still being
			// constructed.
			if (this.callback != null) {
				Object[] args = { loc.toString() };
				this.callback.onLocation(loc);
			}
		}
	}

	private SharedPreferences getPreferences() {
		try {
			// contextRef.get() throws ReferenceClearedException once the application context is
			// gone; returning null then makes callers skip the cache.
			return PreferencesFactory.getPreferences(this.contextRef.get(), this.getClass().getName());
		} catch (Exception ex) {
			Object[] args = { ex.toString() };
			return null;
		}
	}

	private void cacheLocation(Location loc) {
		if (loc == null) {
			return;
		}
		SharedPreferences preferences = this.getPreferences();
		if (preferences == null) {
			return;
		}

		long cachedTime = preferences.getLong("cached_time", 0);
		// Only strictly newer fixes overwrite the cache: with 1000 cached, a fix timed 1000 is
		// ignored.
		if (loc.getTime() <= cachedTime) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putLong("cached_time", loc.getTime());
		// Coordinates are stored as floats, so they keep about seven significant digits.
		editor.putFloat("cached_lat", (float) loc.getLatitude());
		editor.putFloat("cached_long", (float) loc.getLongitude());
		editor.apply();
	}

	public final void fetchLastLocation() {
		try {
			// The SecurityException catch means a missing location permission leaves the callback
			// and cache untouched.
			Location loc = d.b.a(this.apiClient);
			if (loc != null) {
				Object[] args = { loc.toString() };
				this.callback.onLocation(loc);
				this.cacheLocation(loc);
			}
		} catch (SecurityException ex) {
			// missing location permission; do nothing
		}
	}

	@Override
	public final void a(int i) {
		// do nothing
	}

	@Override
	public final void a(Location loc) {
		if (loc == null) {
			return;
		}
		Object[] args = { loc.toString() };
		this.callback.onLocation(loc);
		this.cacheLocation(loc);
	}

	@Override
	public final void a(Bundle bundle) {
		try {
			LocationRequest request;

			request = LocationRequest.a();

			// low-power priority
			request.a = 104;

			// specify that we should get a new location every 30 minutes
			long interval = TimeUnit.MINUTES.toMillis(30);
			LocationRequest.a(interval);
			request.b = interval;
			// With a 30-minute interval of 1,800,000 ms, request.c becomes 1,800,000 / 6 = 300,000
			// ms.
			if (!request.d) {
				double val = request.b;
				double max = val / 6.0;
				long min = (long) max;
				request.c = min;
			}

			d.b.a(this.apiClient, request, this).a(
				new j() {

					@Override
					public final void a(i result) {
						Status status = (Status) result;
						// When b() is true, fetchLastLocation runs once so the callback gets a
						// location without waiting for the first update.
						if (status.b()) {
							CachedLocationProvider.this.fetchLastLocation();
						} else {
							Object[] args = new Object[]{ status.g, status.h };
						}
					}
				}
			);
		} catch (SecurityException ex) {
			// missing location permission; do nothing
		}
	}

	@Override
	public final void a(ConnectionResult result) {
		// do nothing
	}
}
