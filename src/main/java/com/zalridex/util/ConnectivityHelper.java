package com.zalridex.util;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public final class ConnectivityHelper {
    /**
     * Returns UNKNOWN when there is no context, no ACCESS_NETWORK_STATE permission, or no
     * ConnectivityManager. With no active network it returns NOT_CONNECTED.
     */
    public static ConnectionStatus getConnectionStatus(Context context) {
        if (context == null || !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return ConnectionStatus.UNKNOWN;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network;

        if (cm != null) {
            network = cm.getActiveNetworkInfo();

            if (network == null) {
                return ConnectionStatus.NOT_CONNECTED;
            } else if (network.isConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (network.isConnectedOrConnecting()) {
                return ConnectionStatus.CONNECTING;
            } else {
                return ConnectionStatus.NOT_CONNECTED;
            }
        }

        return ConnectionStatus.UNKNOWN;
    }

    public static Runnable createConnectionWaiter(final Context context) {
        // The returned Runnable blocks its thread for up to 2 seconds, so it belongs on a worker
        // thread, not the UI thread.
        return new Runnable() {
            private final long pollMillis = 250L;
            private final long timeoutMillis = 2000L;

            @Override
            public final void run() {
                ConnectionStatus status = getConnectionStatus(context);

                // Nothing to wait for when the status can't be determined.
                if (status == ConnectionStatus.UNKNOWN) {
                    return;
                }

                // Connected and working.
                if (status == ConnectionStatus.CONNECTED) {
                    return;
                }

                // Capture start time
                long start = SystemClock.uptimeMillis();
                // Ensure the polling delay is not less than 20 millis and not greater than the timeout.
                long timeToPoll = Math.min(Math.max(pollMillis, 20), timeoutMillis);
                // Timeout period
                long timeout = timeoutMillis / 2L;
                // Full longer time out period
                long fullTimeout = timeoutMillis;
                // Time check count
                long polls = 0;
                // Polling timer
                long then = start;
                long current;

                // The wait lasts 1 second (half the timeout) and stretches to 2 seconds once
                // CONNECTING is seen. polls <= 0 forces at least one re-check even if the time has
                // already run out.
                do {
                    current = SystemClock.uptimeMillis();

                    // Check poll interval
                    if (current - then > timeToPoll) {
                        ++polls;
                        status = getConnectionStatus(context);

                        if (status == ConnectionStatus.CONNECTED) {
                            // Success
                            return;
                        }

                        // It appears to be trying to get to a connected state so extend the timeout period.
                        if (status == ConnectionStatus.CONNECTING && timeout < fullTimeout) {
                            timeout = fullTimeout;
                        }

                        then = current;
                    }
                } while (current - start <= timeout || polls <= 0);
            }
        };
    }

    public enum ConnectionStatus {
        UNKNOWN,
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }
}
