/*
 * Preference row that launches its stored intent when clicked. It uses startActivityForResult on
 * the assigned activity when one is set, and otherwise the preference's own context.
 */
package com.zalridex.wallpaper.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

public final class ActivityIntentPreference extends Preference {
  public Activity activity = null;
  public Intent intent = null;
  public int requestCode = -1;

  public ActivityIntentPreference(Context context) {
    super(context, null, android.R.attr.preferenceScreenStyle);
  }

  @Override
  protected void onClick() {
    super.onClick();

    // Skip if there's no intent to fire
    if (intent == null) return;

    // An exception thrown while launching is swallowed, so a failed launch leaves the screen as it
    // was.
    try {
      if (activity == null) {
        getContext().startActivity(intent);
      } else {
        activity.startActivityForResult(intent, requestCode);
      }
    } catch (Exception e) {
      // Failures to start the activity are ignored.
    }
  }

  @Override
  protected void onPrepareForRemoval() {
    super.onPrepareForRemoval();

    // Dropping the references lets the activity and intent be released once the row is removed.
    activity = null;
    intent = null;
    requestCode = -1;
  }
}
