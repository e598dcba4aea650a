/*
 * Keeps a group of checkbox preferences mutually exclusive. Each registered preference gets this
 * listener, and a click checks every checkbox with the clicked key and unchecks the rest.
 */
package com.zalridex.wallpaper.offer;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.ArrayList;

/** Guarantee that only a single item in the list is checked. */
public final class ExclusiveCheckListener implements Preference.OnPreferenceClickListener {
  private final ArrayList<Preference> preferences = new ArrayList<Preference>();

  public void register(Preference preference) {
    if ( preference != null ) {
      preference.setOnPreferenceClickListener(this);
      preferences.add(preference);
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if ( preference != null ) {
      String key = preference.getKey();
      for ( int i = 0; i < preferences.size(); i++ ) {
        Preference pref = preferences.get(i);
        if ( !(pref instanceof CheckBoxPreference) ) continue;

        CheckBoxPreference cb = (CheckBoxPreference)pref;
        // The clicked preference must have a key, since equals is called on it; registered items
        // that are not checkboxes are skipped above.
        if ( !key.equals( pref.getKey() ) ) {
          cb.setChecked(false);
        } else {
          cb.setChecked(true);
        }
      }
    }

    // Returning true marks the click as handled.
    return true;
  }
}
