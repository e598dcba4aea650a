/*
 * Picks a resource id from a typed-array resource by the app's version code, where array index i
 * holds the entry for version i + 1. After construction, resourceId and resourceVersion hold the
 * choice, or -1 each when nothing resolved. isResolved() requires both to be positive.
 */
package com.zalridex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

public final class VersionResolver {
    int resourceId;
    int resourceVersion;
    public VersionResolver(Context context, int res) {
        resolve(context, res);
    }

    /**
     * When nothing resolves and fallback is positive, the fallback id is used and treated as
     * version 1.
     */
    public VersionResolver(Context context, int res, int fallback) {
        boolean reg = resolve(context, res);

        if (!reg && fallback > 0) {
            resourceId = fallback;
            resourceVersion = 1;
        }
    }

    // Picks the newest entry of the array that is at or below the app's version code.
    private boolean resolve(Context context, int res) {
        resourceId = -1;
        resourceVersion = -1;

        if (context == null || res <= 0) {
            return false;
        }

        try {
            PackageManager pm = context.getPackageManager();

            if (pm == null) {
                return false;
            }

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            if (pi == null) {
                return false;
            }

            int version = pi.versionCode;
            TypedArray typedArray = context.getResources().obtainTypedArray(res);

            if (typedArray != null) {
                // Scans down from index versionCode - 1, skipping indexes past the array's end and
                // entries without a resource. For example, versionCode 7 with a 4-entry array
                // skips indexes 6 to 4 and, if index 3 holds a resource, gives resourceVersion 4.
                for (int i = version - 1; i >= 0; --i) {
                    if (i >= typedArray.length()) {
                    } else {
                        int resId = typedArray.getResourceId(i, 0);
                        if (resId > 0) {
                            resourceId = resId;
                            resourceVersion = (i + 1);
                            break;
                        }
                    }
                }

                typedArray.recycle();
            }
        } catch (Exception e) {
            // An exception returns the same check as normal completion, so whatever the scan
            // already set is reported.
            return isResolved();
        }

        return isResolved();
    }

    public final boolean isResolved() {
        return resourceId > 0 && resourceVersion > 0;
    }
}
