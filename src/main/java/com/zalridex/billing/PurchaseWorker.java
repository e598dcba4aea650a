package com.zalridex.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalridex.util.WorkerExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Dedicated worker for payment system management and purchase processing.
 * <p/>
 * Registry access happens either on the worker thread or under the caller's lock.
 *
 * @see com.zalridex.util.WorkerExecutor
 * @see com.zalridex.billing.SystemRegistry
 */
public final class PurchaseWorker extends WorkerExecutor
{
    // Current managed systems map
    final SystemRegistry store = new SystemRegistry();

    // Easy instantiation
    public PurchaseWorker()
    {
        // Bind with custom thread name
        super("STG.PaymentSystem.Thread");
    }

    /**
     * Collects product info for particular product ID from the registered systems.
     *
     * @param guard Lock for synchronized operation.
     * @param id    Product to look for.
     * @return Collection of product info entries if any systems are registered; null otherwise.
     */
    public final Collection<PaymentSystem.ProductInfo> queryPurchases(Lock guard, String id)
    {
        // Stays null when no system is active, so callers can tell "nothing registered" (null)
        // apart from "registered but no info" (empty list).
        ArrayList<PaymentSystem.ProductInfo> infos = null;

        // Guard against the missing data
        if (guard == null) return null;

        // Guard
        guard.lock();

        // The finally block releases the guard even if a system throws from getProductInfo.
        try
        {
            // Querying every registered system for the product
            if (!this.store.connectedSystems.isEmpty())
            {
                // The capacity is only a starting size; the list grows past two entries as needed.
                infos = new ArrayList<PaymentSystem.ProductInfo>(2);
                for (PaymentSystem.StoreType key : this.store.connectedSystems.keySet())
                {
                    // A key whose lookup gives null is skipped rather than failing the whole
                    // query.
                    final PaymentSystem system = SystemRegistry.getSystem(key, this.store.connectedSystems);
                    if (system != null)
                    {
                        final PaymentSystem.ProductInfo info = system.getProductInfo(id);
                        if (info != null)
                        {
                            infos.add(info);
                        }
                    }
                }
            }
        }
        finally
        {
            // End sync block
            guard.unlock();
        }

        return infos;
    }

    /**
     * Entry point to worker's state. Registers the systems of the provider as pending, then
     * attempts to activate each pending system.
     *
     * @param systemProvider Provider for all suitable payment systems.
     * @param consumer       Observer for state check. Consumes <tt>TRUE</tt> if at least one
     *                       system was activated, <tt>FALSE</tt> otherwise.
     */
    public final void checkLicensed(
            final PaymentSystem.SystemProvider systemProvider,
            final BillingCallbacks.Callback<Boolean> consumer)
    {
        // Schedule or run state mutation procedure
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                // Stays FALSE when the provider is null or nothing is pending; the consumer is
                // still called with that value.
                boolean success = false;

                if (systemProvider != null)
                {
                    // Register provided systems as pending
                    for (PaymentSystem system : systemProvider.getSystems())
                    {
                        // This pass only registers. Activation happens in the next pass, so every
                        // provided system is pending before any is activated.
                        SystemRegistry.addSystem(system, store.pendingSystems);
                    }

                    // Activate pending systems, iterating over a snapshot of the keys
                    if (!store.pendingSystems.isEmpty())
                    {
                        int activatedCount = 0;
                        // Iterating a copy of the keys keeps the loop valid if activate changes
                        // store.pendingSystems.
                        for (PaymentSystem.StoreType key : SystemRegistry.keysOf(store.pendingSystems))
                        {
                            if (store.connect(key))
                            {
                                activatedCount++;
                            }
                        }
                        // Counts only activations made in this call; systems that were already
                        // active do not make this TRUE. For example, with 3 pending and 1
                        // activated, the result is TRUE.
                        if (activatedCount > 0)
                        {
                            success = true;
                        }
                    }
                }

                // Notify observer (if any) of state check completion
                if (consumer != null)
                {
                    // The consumer runs inside the same runnable, on the thread that touched the
                    // registry.
                    consumer.onResult(success);
                }
            }
        });
    }

    /**
     * Entry point to worker's state. Enumerates the keys of the registered systems that are
     * connected and pushes the result into the callback.
     *
     * @param consumer Observer for owned keys collector. Consumes a collection of store type
     *                 entries for connected systems.
     */
    public final void getOwnedKeys(final BillingCallbacks.Callback<Collection<PaymentSystem.StoreType>> consumer)
    {
        // Schedule or run data collection
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                // Evaluate store type collection subset
                final Map<PaymentSystem.StoreType, PaymentSystem> systems = store.connectedSystems;
                // The active map's size is the upper bound on the result, so the list never needs
                // to grow.
                final Collection<PaymentSystem.StoreType> acquiredState =
                        new ArrayList<PaymentSystem.StoreType>(systems.size());
                for (PaymentSystem.StoreType key : systems.keySet())
                {
                    final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                    if (system != null && system.isConnected())
                    {
                        acquiredState.add(key);
                    }
                }

                // Pushing result to observer (if any)
                if (consumer != null)
                {
                    consumer.onResult(acquiredState);
                }
            }
        });
    }

    /**
     * Entry point to worker state. Checks ownership state for particular SKU by evaluating state
     * of connected systems that describe the defined product.
     *
     * @param sku      Product to validate (i.e. SKU).
     * @param consumer Observer for ownership validation. Consumes ownership state value.
     */
    public final void getOwnershipState(
            final String sku,
            final BillingCallbacks.Callback<PaymentSystem.Product.OwnershipState> consumer)
    {
        // Schedule or run collection operation
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                // Connected systems that describe the product
                final Collection<PaymentSystem> productSystems =
                        new ArrayList<PaymentSystem>(store.connectedSystems.size());
                for (PaymentSystem.StoreType key : store.connectedSystems.keySet())
                {
                    final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                    // A system that does not describe the SKU is left out, so it cannot block a
                    // unanimous NOT_OWNED.
                    if (system != null && system.isConnected() && system.findProduct(sku) != null)
                    {
                        productSystems.add(system);
                    }
                }

                // Stays UNKNOWN when no connected system describes the SKU.
                PaymentSystem.Product.OwnershipState resultState = PaymentSystem.Product.OwnershipState.UNKNOWN;

                // If there are systems
                if (!productSystems.isEmpty())
                {
                    // Reports other than OWNED or NOT_OWNED add to neither count, so they prevent
                    // NOT_OWNED. For example, NOT_OWNED, NOT_OWNED, UNKNOWN gives 0 owned and 2
                    // missing of 3, so the result is UNKNOWN. A single OWNED report makes the
                    // result OWNED.
                    int ownedCount = 0;
                    int missingCount = 0;

                    // Iterate over candidate systems
                    for (PaymentSystem system : productSystems)
                    {
                        // Getting state from the system entry
                        final PaymentSystem.Product.OwnershipState itemState =
                                system.getOwnership(sku);

                        // Count owned and not owned reports
                        if (itemState == PaymentSystem.Product.OwnershipState.OWNED)
                        {
                            ownedCount++;
                        }
                        else if (itemState == PaymentSystem.Product.OwnershipState.NOT_OWNED)
                        {
                            missingCount++;
                        }
                    }

                    // Pick accurate result
                    if (ownedCount > 0)
                    {
                        // At least one system reports the product as owned
                        resultState = PaymentSystem.Product.OwnershipState.OWNED;
                    }
                    else if (missingCount > 0 && missingCount == productSystems.size())
                    {
                        // Every system reports no ownership
                        resultState = PaymentSystem.Product.OwnershipState.NOT_OWNED;
                    }
                    else
                    {
                        // Apply default state for all conditions that lead to undefined result
                        resultState = PaymentSystem.Product.OwnershipState.UNKNOWN;
                    }
                }

                // If there's respective callback
                if (consumer != null)
                {
                    // Fire handler
                    consumer.onResult(resultState);
                }
            }
        });
    }

    /**
     * Attempts to find discounted price for particular key by checking the connected systems in
     * turn; the first system that changes a value wins.
     *
     * @param sku      Key that should be discounted.
     * @param price    Base price value.
     * @param title    Base title value.
     * @param consumer Observer for override fetch request. Consumes <tt>Override</tt> object if
     *                 there is such override value or null if value doesn't change after discount
     *                 override attempt.
     */
    public final void findDiscount(
            final String sku,
            final String price,
            final String title,
            final BillingCallbacks.Callback<PaymentSystem.ValueOverride> consumer)
    {
        // Schedule or run fetch operation
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                // Null reaches the consumer when no connected, discounted system changes the price
                // or title.
                PaymentSystem.ValueOverride override = null;

                if (!store.connectedSystems.isEmpty())
                {
                    // The first hit in the map's iteration order wins, so that order decides
                    // between systems offering discounts.
                    for (PaymentSystem.StoreType key : store.connectedSystems.keySet())
                    {
                        final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                        if (system != null)
                        {
                            PaymentSystem.ValueOverride candidate;
                            if (system.isConnected())
                            {
                                final PaymentSystem.Product product = system.findProduct(sku);
                                if (product != null && product.isAvailable())
                                {
                                    final String newPrice =
                                            PaymentSystem.ValueOverride.pickValue(price, product.priceText);
                                    final String newTitle =
                                            PaymentSystem.ValueOverride.pickValue(title, product.title);

                                    // Only a changed value makes an override
                                    if (!(TextUtils.equals(price, newPrice)
                                            && TextUtils.equals(title, newTitle)))
                                    {
                                        // The override carries both values even when only one of
                                        // them changed.
                                        candidate = new PaymentSystem.ValueOverride(newPrice, newTitle);
                                    }
                                    else
                                    {
                                        candidate = null;
                                    }
                                }
                                else
                                {
                                    candidate = null;
                                }
                            }
                            else
                            {
                                candidate = null;
                            }

                            if (candidate != null)
                            {
                                override = candidate;
                                // Later systems are not consulted once one has produced a change.
                                break;
                            }
                        }
                    }
                }

                // With callback
                if (consumer != null)
                {
                    // Report result
                    consumer.onResult(override);
                }
            }
        });
    }

    /**
     * Passes product details to every registered system.
     *
     * @param sku         Key to look for.
     * @param title       Product name.
     * @param description Product description.
     * @param consumer    Observer for product existence test. Consumes <tt>Boolean</tt> with
     *                    reported value <tt>TRUE</tt> if at least one system accepted the product.
     */
    public final void checkPurchaseMatch(
            final String sku,
            final String title,
            final String description,
            final BillingCallbacks.Callback<Boolean> consumer)
    {
        // Schedule or run new key registration flow
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                boolean matched = false;

                // Every system gets the details, no short-circuit
                if (!store.connectedSystems.isEmpty())
                {
                    for (PaymentSystem.StoreType key : store.connectedSystems.keySet())
                    {
                        final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                        if (system != null && system.registerProduct(sku, title, description))
                        {
                            matched = true;
                        }
                    }
                }

                // Subscriber on Runnable completion
                if (consumer != null)
                {
                    // Report result
                    consumer.onResult(matched);
                }
            }
        });
    }

    /**
     * Offers an activity result to every active system while holding the guard, on the caller's
     * thread rather than the worker. Returns TRUE if any system handled it. Returns FALSE for a
     * null guard or when no system is active.
     */
    public final boolean handleActivityResult(
            final Lock guard,
            final int requestCode,
            final int resultCode,
            final Intent data
    )
    {
        boolean handled = false;

        // Safety check
        if (guard == null) return false;

        // Guard from intrusion
        guard.lock();

        // The finally block releases the guard even if a system throws while handling the result.
        try
        {
            // Deliver the result to all systems
            if (!store.connectedSystems.isEmpty())
            {
                for (PaymentSystem.StoreType key : store.connectedSystems.keySet())
                {
                    final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                    // The call is made on every system, even after one has already handled the
                    // result.
                    if (system != null && system.onActivityResult(requestCode, resultCode, data))
                    {
                        handled = true;
                    }
                }
            }
        }
        finally
        {
            // End of block
            guard.unlock();
        }

        return handled;
    }

    /**
     * Starts purchase operation by submitting a purchase request with particular payment system
     * and product SKU.
     *
     * @param guard    Lock for synchronized operation.
     * @param storeKey Target system to use to handle purchase request.
     * @param sku      Product to process.
     * @param listener Payment system listener for operation status updates.
     * @return <tt>TRUE</tt> if the system accepted the purchase request; <tt>FALSE</tt>
     * otherwise or if no such system is registered.
     */
    public final boolean launchPurchase(
            final Lock guard,
            final PaymentSystem.StoreType storeKey,
            final String sku,
            final Activity context,
            final PaymentSystem.PurchaseListener listener
    )
    {
        // Safety check
        if (guard == null) return false;

        // Guard from intrusion
        guard.lock();

        // The guard stays held for the whole purchase call. An unregistered key returns FALSE
        // without calling any system.
        try
        {
            // Registry lookup on indexed type
            final PaymentSystem system = SystemRegistry.getSystem(storeKey, store.connectedSystems);

            // If system registered
            return system != null ? system.purchase(sku, context, listener) : false;
        }
        finally
        {
            // End of block
            guard.unlock();
        }
    }

    /**
     * Asks every registered system for an active subscription.
     *
     * @param consumer Optional callbacks on flow control completion.
     */
    public final void hasActiveSubscription(final BillingCallbacks.Callback<Boolean> consumer)
    {
        // Schedule checks
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                boolean hasSubscription = false;

                // Every system is asked, no short-circuit
                if (!store.connectedSystems.isEmpty())
                {
                    for (PaymentSystem.StoreType key : store.connectedSystems.keySet())
                    {
                        final PaymentSystem system = SystemRegistry.getSystem(key, store.connectedSystems);
                        if (system != null && system.restoreAll())
                        {
                            hasSubscription = true;
                        }
                    }
                }

                // Informing observer (if any) of state change
                if (consumer != null)
                {
                    consumer.onResult(hasSubscription);
                }
            }
        });
    }

    /**
     * Checks whether every registered system reports entitlement.
     *
     * @param consumer Consumes <tt>TRUE</tt> if systems are registered and all of them pass the
     *                 check; <tt>FALSE</tt> otherwise.
     */
    public final void areAllEntitled(final BillingCallbacks.Callback<Boolean> consumer)
    {
        // Schedule or run function
        runOnCurrentOrPost(new Runnable()
        {
            @Override
            public final void run()
            {
                // Starts FALSE so an empty registry never counts as "all entitled".
                boolean validationResult = false;

                // Validation test
                if (!store.connectedSystems.isEmpty())
                {
                    // The count is compared with this copy's size, so both refer to the same set
                    // of keys.
                    final ArrayList<PaymentSystem.StoreType> keys = SystemRegistry.keysOf(store.connectedSystems);
                    int entitledCount = 0;
                    for (PaymentSystem.StoreType key : keys)
                    {
                        if (store.disconnect(key))
                        {
                            entitledCount++;
                        }
                    }
                    // For example, 3 keys with 2 entitled gives FALSE; only 3 of 3 gives TRUE.
                    if (entitledCount == keys.size())
                    {
                        validationResult = true;
                    }
                }

                // Result informing
                if (consumer != null)
                {
                    // Report result
                    consumer.onResult(validationResult);
                }
            }
        });
    }
}
