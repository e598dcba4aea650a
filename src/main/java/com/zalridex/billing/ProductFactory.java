/*
 * Builds the store-backed payment system when given a context and a non-empty key, and returns
 * null otherwise. The system connects during setup only when the store is reachable. It prices
 * products from the store and skips any sku without a price. It sets ownership from the store's
 * bought list when products are restored, and rechecks that list on later restore attempts. Buying
 * goes through a pending intent from the store, and the sku read from the returned intent decides
 * between purchased and refunded. The key is only checked for emptiness and is not passed on.
 */
package com.zalridex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.billing.standin.AppStore;

import java.util.Collection;

/**
 * Creates the client-side payment system: the app store's billing.
 */
public final class ProductFactory
{
    /**
     * Returns null for a null context or for a null or empty key, so callers must handle having no
     * store system.
     */
    public static PaymentSystem create(final Context context, final String key)
    {
        if (context == null || TextUtils.isEmpty(key))
        {
            return null;
        }
        return new StoreSystem(context);
    }

    static final class StoreProduct extends PaymentSystem.Product
    {
        StoreProduct(final String sku, final String title, final String description, final String priceText)
        {
            super(sku, title, description, priceText);
        }

        /** The store runs no sales, so no product carries a discounted price or title. */
        @Override
        public boolean isAvailable()
        {
            return false;
        }
    }

    static final class StoreSystem extends PaymentSystem
    {
        private final AppStore store = AppStore.INSTANCE;
        /**
         * The products last passed to restoreProducts, kept as the caller's own collection.
         * tryRestore returns false until restoreProducts has run.
         */
        private Collection<Product> restorable = null;
        /**
         * Set during setup from the store's reachability and cleared by shutdown; isConnected
         * returns it.
         */
        private boolean connected = false;

        StoreSystem(final Context context)
        {
            super(StoreType.GOOGLE_PLAY, context);
        }

        @Override
        protected void performSetup(final StartupNotifier startupNotifier, final ShutdownNotifier shutdownNotifier)
        {
            // getContextOrNull turns a failing getContext into null, and that null is handed to
            // isReachable as is.
            connected = store.isReachable(getContextOrNull());
            if (connected)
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
            connected = false;
            shutdownNotifier.markShutdown();
        }

        @Override
        public boolean isConnected()
        {
            return connected;
        }

        @Override
        protected Product createProduct(final String sku, final String title, final String description)
        {
            final String price = store.getPrice(sku);
            // A sku whose price is null or empty gets no product, and null is returned for it.
            return TextUtils.isEmpty(price) ? null : new StoreProduct(sku, title, description, price);
        }

        @Override
        protected boolean restoreProducts(final Collection<Product> products)
        {
            restorable = products;
            for (final Product product : products)
            {
                // Every product is set to OWNED or NOT_OWNED, overwriting any earlier state, so a
                // product missing from the store's bought list ends up NOT_OWNED.
                product.ownership = store.isBought(product.sku) ? Product.OwnershipState.OWNED : Product.OwnershipState.NOT_OWNED;
            }
            return true;
        }

        /** True only when the store's purchases make an item owned that was not owned before. */
        @Override
        protected boolean tryRestore()
        {
            if (restorable == null)
            {
                return false;
            }
            boolean restored = false;
            for (final Product product : restorable)
            {
                // Only moves products toward OWNED. An owned product the store no longer lists
                // stays owned here, unlike in restoreProducts.
                if (product.ownership != Product.OwnershipState.OWNED && store.isBought(product.sku))
                {
                    product.ownership = Product.OwnershipState.OWNED;
                    restored = true;
                }
            }
            return restored;
        }

        @Override
        protected PendingIntent createBuyIntent(final Product product)
        {
            final Context context = getContextOrNull();
            // Without a context there is no buy intent, and null is returned.
            return context == null ? null : store.getBuyIntent(context, product.sku);
        }

        @Override
        protected void handlePurchaseResult(final Product product, final PurchaseNotifier purchaseNotifier, final Intent intent)
        {
            // The purchase counts only when the sku read from the result intent equals this
            // product's sku. TextUtils.equals handles nulls, so a null reading against a non-null
            // sku is a mismatch and takes the refund path.
            if (TextUtils.equals(product.sku, store.readPurchase(intent)))
            {
                product.ownership = Product.OwnershipState.OWNED;
                purchaseNotifier.notifyPurchased(product.sku);
            }
            else
            {
                purchaseNotifier.notifyRefunded(product.sku);
            }
        }

        // OfferDetail shows these as the payment row's title, description and icon.
        @Override
        protected int getTitleRes()
        {
            return ResourceIds.StringRes.payment_store_title;
        }

        @Override
        protected int getDescriptionRes()
        {
            return ResourceIds.StringRes.payment_store_description;
        }

        @Override
        protected int getIconRes()
        {
            return ResourceIds.DrawableRes.payment_store_icon;
        }

        /**
         * Wraps getContext so a throwing call becomes null for setup and createBuyIntent.
         */
        private Context getContextOrNull()
        {
            try
            {
                return getContext();
            }
            catch (final Exception ignored)
            {
                return null;
            }
        }
    }
}
