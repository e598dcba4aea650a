package com.zalridex.wallpaper.offer;

import android.content.Context;
import android.preference.CheckBoxPreference;

public class BaseCheckPreference extends CheckBoxPreference {
  public boolean invertChecked = false;

  public BaseCheckPreference(Context context) {
    super(context);
  }

  /**
   * The byte only selects this constructor and its default style. Its value is unused.
   */
  public BaseCheckPreference(Context context, byte marker) {
    super(context, null, android.R.attr.preferenceScreenStyle);
  }

  @Override
  public boolean shouldDisableDependents() {
    /* Dependents are disabled when unchecked unless invertChecked is set (then when
     * checked), or when this preference is disabled. */
    boolean state = isChecked();
    if (!invertChecked) {
      state = !state;
    }

    // For example, unchecked and enabled with invertChecked false disables dependents.
    return state || !isEnabled();
  }
}
