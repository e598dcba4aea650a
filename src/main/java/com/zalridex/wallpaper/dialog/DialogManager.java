/*
 * Shows dialogs for an activity, records each one in a list, and holds the ActionListener that
 * ActionClickListener calls.
 */
package com.zalridex.wallpaper.dialog;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;

public final class DialogManager {

    public final Activity activity;
    public final ArrayList<Dialog> dialogs;
    final ActionListener listener;

    public DialogManager(Activity activity, ActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.dialogs = new ArrayList<>();
    }

    public final void showDialog(Dialog dialog) {
        if (dialog != null) {
            // A dialog is recorded even if it is already showing, and the same dialog passed twice
            // is stored twice.
            dialogs.add(dialog);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public interface ActionListener {
        void onAction(String action);
    }
}
