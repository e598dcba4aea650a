/*
 * Passes a dialog button click to the manager's action listener as this listener's fixed action
 * string. Which button was pressed is ignored.
 */
package com.zalridex.wallpaper.dialog;

import android.content.DialogInterface;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    final DialogManager manager;
    final String action;

    public ActionClickListener(DialogManager manager, String action) {
        this.manager = manager;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The listener is read at click time, and with none set the click does nothing.
        if (manager.listener != null) {
            manager.listener.onAction(action);
        }
    }
}
