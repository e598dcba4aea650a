/*
 * Saves a check box's state to shared preferences under a fixed key when a dialog is dismissed.
 * Nothing here reads the value back.
 */
package com.zalridex.wallpaper.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

public final class AboutOffersDismissListener implements DialogInterface.OnDismissListener {
    final DialogManager manager;
    final SharedPreferences preferences;
    final CheckBox checkBox;

    public AboutOffersDismissListener(DialogManager manager, SharedPreferences preferences,
                                      CheckBox checkBox) {
        this.manager = manager;
        this.preferences = preferences;
        this.checkBox = checkBox;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null editor skips the write, and a null check box stores false.
        if (editor != null) {
            editor.putBoolean("key_show_about_offers",
                    checkBox != null && checkBox.isChecked());
            editor.apply();
        }
    }
}
