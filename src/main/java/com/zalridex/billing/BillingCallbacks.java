package com.zalridex.billing;

import android.content.Context;
import android.text.TextUtils;

import com.zalridex.codec.StringCodec;
import com.zalridex.util.PermissionUtils;
import com.zalridex.util.WorkerExecutor;
import com.zalridex.util.reference.ContextWrappers;
import com.zalridex.util.reference.ReferenceWrappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event observers and system providers defined on the caller side.
 */
public final class BillingCallbacks
{
    /**
     * Callable callback for flow observing.
     *
     * @param <T> Input type of data that is needed by caller.
     */
    public interface Callback<T>
    {
        /**
         * Event that should happen on result acquisition.
         *
         * @param input Data message.
         */
        void onResult(T input);
    }

    /**
     * Adapter class for value callback. Stores the delivered value and passes it on to
     * {@link #onValue(Object)}.
     *
     * @param <T> Data type delivered by the callback.
     */
    public static abstract class ValueCallback<T> implements Callback<T>
    {
        /**
         * Holds the most recently delivered value. It is null until the first delivery and is
         * overwritten by each later one.
         */
        T value = null;

        /**
         * Called on value delivered.
         *
         * @param input Data message.
         */
        protected abstract void onValue(T input);

        /**
         * Final, so a subclass cannot skip storing the value before onValue runs.
         */
        @Override
        public final void onResult(final T input)
        {
            // Push value to hidden field
            this.value = input;

            // Inform about input gathering
            this.onValue(value);
        }
    }

    /**
     * Abstract implementation of chained task callback. Counts issued and completed callbacks.
     */
    public static abstract class RequestTracker implements WorkerExecutor.ChainedTask.Callback
    {
        // Thread-safe type for computations
        private final AtomicInteger startedCount = new AtomicInteger(0);

        // Accessed from anonymous derived types. Cannot be reduced to local.
        final AtomicInteger completedCount = new AtomicInteger(0);

        /**
         * Called when task is completed.
         */
        public abstract void onComplete();

        /**
         * Counts a start when the callback is created and a completion each time it delivers. A
         * callback delivered twice counts twice.
         */
        protected final <T> ValueCallback<T> createCallback()
        {
            // Create dummy callback
            final ValueCallback<T> cb = new ValueCallback<T>()
            {
                @Override
                protected final void onValue(final T input)
                {
                    // Mark request complete
                    RequestTracker.this.completedCount.incrementAndGet();
                }
            };

            // Increase amount of issued calls
            this.startedCount.incrementAndGet();

            // Return validator object
            return cb;
        }

        @Override
        public final void onDone()
        {
            // Read counters
            this.completedCount.get();
            this.startedCount.get();

            // Callback done
            this.onComplete();
        }
    }

    /**
     * Provider base class. Holds the SKU and an application context wrapper.
     */
    public static class ProviderBase implements PaymentSystem.SystemProvider
    {
        // Basic context source
        private final ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl contextHolder;

        // Product identifier (SKU)
        final String sku;

        // Default constructor
        public ProviderBase(final Context context, final String sku)
        {
            // Result is not used
            TextUtils.isEmpty(sku);

            // Bind context wrapper
            this.contextHolder = new ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl(context);

            // Store value
            this.sku = sku;
        }

        // Default base virtual method (empty systems provider)
        @Override
        public Collection<PaymentSystem> getSystems()
        {
            // Observe contract -- never return null
            return new ArrayList<PaymentSystem>(2);
        }

        // App context wrapper
        protected final Context getContext()
                throws ReferenceWrappers.ReferenceClearedException
        {
            // Throws ReferenceClearedException once the wrapped context is gone. The subclasses'
            // catch blocks absorb it.
            return this.contextHolder.get();
        }
    }

    /**
     * Provider that adds the client-side product system only.
     */
    public final static class ProductProvider extends ProviderBase
    {
        public ProductProvider(final Context context, final String sku)
        {
            super(context, sku);
        }

        // Creating client-side providers
        @Override
        public final Collection<PaymentSystem> getSystems()
        {
            // Parent provider storage spawn
            final Collection<PaymentSystem> systems = super.getSystems();

            // Any failure, including a cleared context or a throwing factory, returns the systems
            // gathered so far. This keeps the never-null contract.
            try
            {
                // Getting Android context from wrapper
                final Context context = this.getContext();

                // Trying to spawn product object
                if (context != null && !TextUtils.isEmpty(this.sku))
                {
                    // Getting product (may be null)
                    final PaymentSystem customSystem =
                            ProductFactory.create(context, this.sku);

                    // Adding IFF system is not null
                    if (customSystem != null)
                    {
                        systems.add(customSystem);
                    }
                }
            }
            catch (Exception ignored)
            {
                // Systems collected so far are returned
            }

            // Return result
            return systems;
        }
    }

    /**
     * Provider that adds the license product system when the required permission is granted,
     * followed by the client-side product system.
     */
    public final static class LicenseAwareProvider extends ProviderBase
    {
        public LicenseAwareProvider(final Context context, final String sku)
        {
            super(context, sku);
        }

        // Fetching providers for systems chain startup
        @Override
        public final Collection<PaymentSystem> getSystems()
        {
            // Default set
            final Collection<PaymentSystem> systems = super.getSystems();

            try
            {
                // Getting Android context from wrapper and validating the product
                final Context context = this.getContext();

                // Checking both context and SKU for the presence
                if (context != null && !TextUtils.isEmpty(this.sku))
                {
                    // Validator lock
                    boolean hasPermissions = true;

                    // Checking for the required permission
                    if (!PermissionUtils.hasPermission(context,
                            StringCodec.decode("Y29tLmFuZHJvaWQudmVuZGluZy5DSEVDS19MSUNFTlNF")))
                    {
                        // Permission missing
                        hasPermissions = false;
                    }

                    // The license system is created only when the permission check passed.
                    final LicenseProduct licenseProduct = hasPermissions
                            ? new LicenseProduct(context, this.sku)
                            : null;

                    // Adding product to set
                    if (licenseProduct != null)
                    {
                        // It is added before the client-side system, so it comes first in the
                        // returned collection.
                        systems.add(licenseProduct);
                    }

                    // Client-side provider
                    final PaymentSystem customProduct =
                            ProductFactory.create(context, this.sku);

                    // Adding IFF product is not null
                    if (customProduct != null)
                    {
                        systems.add(customProduct);
                    }
                }
            }
            catch (Exception ignored)
            {
                // Systems collected so far are returned
            }

            // Result
            return systems;
        }
    }
}
