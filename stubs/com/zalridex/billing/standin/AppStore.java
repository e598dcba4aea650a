package com.zalridex.billing.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. It answers unpaid:
 * every item is priced, nothing is owned, and a buy ends with no purchase. Only a test's own call
 * to {@link #markBought(String)} records a purchase.
 */
public final class AppStore
{
    public static final AppStore INSTANCE = new AppStore();

    static final String ACTION_BUY = "com.zalridex.billing.standin.BUY";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_BOUGHT = "bought";

    private final Set<String> bought = Collections.synchronizedSet(new HashSet<String>());

    private AppStore()
    {
    }

    /** The store answers whenever an application context is there to reach it from. */
    public boolean isReachable(final Context context)
    {
        return context != null;
    }

    /** Every item is listed at the store's single price, in the device's currency. */
    public String getPrice(final String sku)
    {
        return NumberFormat.getCurrencyInstance().format(0.99);
    }

    public boolean isBought(final String sku)
    {
        return bought.contains(sku);
    }

    /** Records a purchase. Only tests call this. */
    public void markBought(final String sku)
    {
        bought.add(sku);
    }

    public void clear()
    {
        bought.clear();
    }

    /** The store's buy screen for one item. */
    public PendingIntent getBuyIntent(final Context context, final String sku)
    {
        final Intent intent = new Intent(ACTION_BUY).setPackage(context.getPackageName()).putExtra(EXTRA_SKU, sku);
        return PendingIntent.getActivity(context, sku.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /** What the buy screen hands back when it closes: the item, and whether it was bought. */
    public Intent answer(final String sku)
    {
        return new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_BOUGHT, isBought(sku));
    }

    /** The item that an answer reports as bought, or null when it reports no purchase. */
    public String readPurchase(final Intent answer)
    {
        if (answer == null || !answer.getBooleanExtra(EXTRA_BOUGHT, false))
        {
            return null;
        }
        final String sku = answer.getStringExtra(EXTRA_SKU);
        return isBought(sku) ? sku : null;
    }
}
