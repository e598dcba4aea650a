/*
 * Adapts the licence check to the PaymentSystem lifecycle. Setup asks the licence server whether
 * this package is licensed under the given public key and reports running or error to the startup
 * notifier. Shutdown clears the flag and reports shutdown, and isConnected returns the flag in
 * between. The product, restore and purchase hooks each return false, 0 or null, or do nothing.
 */
package com.zalridex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalridex.billing.standin.LicenseServer;

import java.util.Collection;

/**
 * The licence check as a payment system: it connects only when the licence server says this
 * package is licensed, and sells nothing.
 */
public final class LicenseProduct extends PaymentSystem
{
    private final String publicKey;
    /**
     * Set only by performSetup and cleared by performShutdown. It starts false, so isConnected is
     * false before setup has run.
     */
    private boolean licensed = false;

    public LicenseProduct(final Context context, final String publicKey)
    {
        super(StoreType.LICENSED, context);
        this.publicKey = publicKey;
    }

    @Override
    protected void performSetup(final StartupNotifier startupNotifier, final ShutdownNotifier shutdownNotifier)
    {
        Context context = null;
        // A failure to get the context leaves it null. That counts as not licensed and reports an
        // error instead of throwing out of setup.
        try
        {
            context = getContext();
        }
        catch (final Exception ignored)
        {
        }
        // The context is checked first, so isLicensed is never called with a null context.
        licensed = context != null && LicenseServer.INSTANCE.isLicensed(context, publicKey, context.getPackageName());
        if (licensed)
        {
            startupNotifier.markRunning();
        }
        else
        {
            startupNotifier.markError();
        }
    }

    @Override
    protected void performShutdown(final ShutdownNotifier shutdownNotifier)
    {
        licensed = false;
        shutdownNotifier.markShutdown();
    }

    @Override
    public boolean isConnected()
    {
        return licensed;
    }

    @Override
    protected boolean tryRestore()
    {
        return false;
    }

    @Override
    protected boolean restoreProducts(final Collection<Product> products)
    {
        return false;
    }

    @Override
    protected int getTitleRes()
    {
        return 0;
    }

    @Override
    protected int getDescriptionRes()
    {
        return 0;
    }

    @Override
    protected int getIconRes()
    {
        return 0;
    }

    @Override
    protected Product createProduct(final String sku, final String title, final String description)
    {
        return null;
    }

    @Override
    protected void handlePurchaseResult(final Product product, final PurchaseNotifier purchaseNotifier, final Intent intent)
    {
    }

    @Override
    protected PendingIntent createBuyIntent(final Product product)
    {
        return null;
    }
}
