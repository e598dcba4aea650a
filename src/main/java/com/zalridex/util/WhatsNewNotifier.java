/*
 * Posts a notification once per metrics version; tapping it opens the app's launch activity.
 * show() first calls shouldShow(), which reads a per-version flag in the default preferences and
 * sets it before returning true. Because of that, a later failure in show() does not cause a retry
 * for that version. show() then loads the title, content and bitmap icon, creates a channel on
 * newer platforms, scales the icon on older ones and wraps the launch intent in a task-stack
 * PendingIntent. clear() cancels the same fixed notification id, and every public method reports
 * failure as false instead of throwing.
 */
package com.zalridex.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.util.reference.ContextWrappers;

public final class WhatsNewNotifier {
    /**
     * Fixed id shared by show() and cancelNotification(), so a new posting replaces the previous
     * one and clear() removes it.
     */
    private static final int NOTIFY_ID_WHATS_NEW = 1464729600;

    private final ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl contextProvider;

    public WhatsNewNotifier(Context context) {
        contextProvider = new ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl(context);
    }

    /**
     * Returns false only for a null context or an exception.
     */
    private static boolean cancelNotification(Context context) {
        if (context == null) {
            return false;
        }

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            nm.cancel(NOTIFY_ID_WHATS_NEW);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only the first time for a given metrics version. An invalid metrics object,
     * missing prefs, a flag already set or any exception give false. The call itself marks the
     * version as notified, so calling it before show() makes show() return false.
     */
    public final boolean shouldShow() {
        Context context = null;

        try {
            context = contextProvider.get();

            WhatsNewMetrics metrics = new WhatsNewMetrics(context);

            if (!metrics.isValid()) {
                return false;
            }

            // Check to see if what's new notification has been shown
            SharedPreferences prefs = PreferencesFactory.getDefaultPreferences(context);

            if (prefs == null) {
                return false;
            }

            // The key is tied to the metrics version; for example, version 5 gives
            // "key_notify_wn_v5".
            String keyNotifyWhatsNew = "key_notify_wn_v" + metrics.getVersion();
            boolean hasNotified = prefs.getBoolean(keyNotifyWhatsNew, false);

            if (hasNotified) {
                return false;
            }

            // Set what's new is waiting flag
            SharedPreferences.Editor prefEditor = prefs.edit();

            // If edit() returns null the flag is not saved, but true is still returned.
            if (prefEditor != null) {
                prefEditor.putBoolean(keyNotifyWhatsNew, true);
                prefEditor.apply();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final boolean show() {
        if (!shouldShow()) {
            return false;
        }

        Context context = null;
        Bitmap largeIconBitmap = null;
        String strTitle = "";
        NotificationCompat.Builder builder = null;
        PendingIntent pendingIntent = null;

        try {
            context = contextProvider.get();

            if (context == null) {
                return false;
            }

            strTitle = TextUtil.getResourceString(context, ResourceIds.StringRes.notify_whatsnew_title, ResourceIds.StringRes.app_name);
            final String strContent = TextUtil.getResourceString(context, ResourceIds.StringRes.notify_whatsnew_content, ResourceIds.StringRes.app_name);

            // Title and content are required.
            if (TextUtils.isEmpty(strTitle) || TextUtils.isEmpty(strContent)) {
                return false;
            }

            // Get the large icon for the tray.
            Drawable largeDrawable = ContextCompat.getDrawable(context, ResourceIds.DrawableRes.icon);

            // Only a BitmapDrawable yields the Bitmap that setLargeIcon() takes; any other
            // drawable type ends with false.
            if (!(largeDrawable instanceof BitmapDrawable)) {
                return false;
            }

            largeIconBitmap = ((BitmapDrawable) largeDrawable).getBitmap();

            if (largeIconBitmap == null) {
                return false;
            }

            // From API 26 a notification posts only on a channel, so the channel is made first.
            final String channelId = TextUtil.getResourceString(context, ResourceIds.StringRes.app_name);
            // The app name serves as both channel id and visible channel name. Creating a channel
            // that already exists with the same values does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
            }

            builder = new NotificationCompat.Builder(context, channelId);
            builder.setAutoCancel(true);
            builder.setSmallIcon(ResourceIds.DrawableRes.notify_whatsnew);
            builder.setContentTitle(strTitle);
            builder.setContentText(strContent);
            builder.setTicker(strContent);

            // Large Icon resize.
            if (largeIconBitmap != null) {
                // Below API 27 the large icon is scaled down to fit the compat maximum while
                // keeping its aspect ratio. For a 256x128 bitmap and a 64x64 limit, widthRatio
                // 0.25 and heightRatio 0.5 give scalar 0.25 and a 64x32 bitmap. Math.max(1, ...)
                // keeps a zero dimension from dividing by zero.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    final Resources res = context.getResources();
                    final int width = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_width);
                    final int height = res.getDimensionPixelSize(android.support.compat.R.dimen.compat_notification_large_icon_max_height);

                    if (largeIconBitmap.getWidth() > width || largeIconBitmap.getHeight() > height) {
                        final double widthRatio = (double) width / (double) Math.max(1, largeIconBitmap.getWidth());
                        final double heightRatio = (double) height / (double) Math.max(1, largeIconBitmap.getHeight());
                        final double scalar = Math.min(widthRatio, heightRatio);
                        final int finalWidth = (int) Math.ceil(largeIconBitmap.getWidth() * scalar);
                        final int finalHeight = (int) Math.ceil(largeIconBitmap.getHeight() * scalar);
                        largeIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap, finalWidth, finalHeight, true);
                    }
                }

                builder.setLargeIcon(largeIconBitmap);
            }

            // Pending Intent
            final Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (resultIntent != null) {
                // setFlags replaces any flags the launch intent already carried.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            if (resultIntent == null) {
                return false;
            }

            // Used to determine if this was run from a notification.
            resultIntent.putExtra("com.zalridex.intent.extra.LAUNCH_FROM_NOTIFY", true);

            // Create the pending intent and add the intent to the front of the stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(resultIntent.getComponent());
            stackBuilder.addNextIntent(resultIntent);

            // The request code comes from the clock, so postings in different milliseconds get
            // different PendingIntents; the cast keeps only the low 32 bits.
            int requestCode = (int) System.currentTimeMillis();

            if (stackBuilder.getIntentCount() == 0) {
                // The exception is caught below, so this path ends as false.
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }

            Intent[] intents = stackBuilder.getIntents();
            // The first intent is copied before flags are added, so the builder's own intent is
            // unchanged. NEW_TASK and CLEAR_TASK start the app in a fresh task, and TASK_ON_HOME
            // puts that task over the home screen.
            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pendingIntent = PendingIntent.getActivities(context, requestCode, intents,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
            } else {
                pendingIntent = PendingIntent.getActivities(context, requestCode, intents,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (pendingIntent == null) {
                return false;
            }

            // Set the pending intent for the actual notification.
            builder.setContentIntent(pendingIntent);

            // Post
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            Notification notification = builder.build();

            nm.notify(NOTIFY_ID_WHATS_NEW, notification);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Returns false when no context can be obtained or cancelling throws; cancelling an id that is
     * not showing still returns true.
     */
    public final boolean clear() {
        boolean bReturn = false;

        try {
            Context context = contextProvider.get();
            bReturn = cancelNotification(context);
        } catch (Exception e) {
            return false;
        }

        return bReturn;
    }
}
