/*
 * Turns permission and system-feature lookups into a plain boolean. A null context, an empty name
 * or any exception from the platform call all give false. hasRequiredPermission passes a name
 * produced by StringCodec.decode into hasPermission, the same check ConnectivityHelper uses before
 * reading network state.
 */
package com.zalridex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zalridex.codec.StringCodec;

public final class PermissionUtils {
    public static boolean hasRequiredPermission(Context context) {
        // The permission name is stored encoded and passed through StringCodec.decode before the
        // check.
        return hasPermission(context, StringCodec.decode("Y29tLmFuZHJvaWQudmVuZGluZy5CSUxMSU5H"));
    }

    /**
     * Only an exact PERMISSION_GRANTED result counts, so a denied result and a thrown exception
     * both end as false.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }

        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Exceptions from the package manager are swallowed, so false can mean either that the feature
     * is absent or that the lookup failed.
     */
    public static boolean hasSystemFeature(Context context, String feature) {
        if (context != null && !TextUtils.isEmpty(feature)) {
            try {
                if (context.getPackageManager().hasSystemFeature(feature)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }
}
