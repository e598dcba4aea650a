package com.zalridex.billing.standin;

import android.content.Context;

/**
 * Stand-in for the store's licence server, which cannot be reached here. It always refuses.
 */
public final class LicenseServer
{
    public static final LicenseServer INSTANCE = new LicenseServer();

    private LicenseServer()
    {
    }

    /** Asks whether the package is licensed for this user. The answer is always no. */
    public boolean isLicensed(final Context context, final String publicKey, final String packageName)
    {
        return false;
    }
}
