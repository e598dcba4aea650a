/*
 * Defines the shared base for a store-specific billing backend. Subclasses supply setup, shutdown,
 * product creation, restore and buy intents. This class keeps the products keyed by SKU, the
 * service state, and the one purchase that is waiting for an activity result. start and shutdown
 * move the state through STARTING, RUNNING or ERROR and through STOPPING and SHUTDOWN, using
 * notifier objects that subclasses receive. purchase records a pending notifier, product id and
 * request code before it launches the store's intent sender, and onActivityResult must be given
 * that result so it can match the code and clear the pending purchase. Queries answer only while
 * isConnected is true.
 */
package com.zalridex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalridex.util.TextUtil;
import com.zalridex.util.reference.ContextWrappers.AppContexts.RequiredAppContext.RequiredAppContextImpl;
import com.zalridex.util.reference.ReferenceWrappers.ReferenceClearedException;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({ "WeakerAccess", "unused" })
public abstract class PaymentSystem {

    // Every instance starts in SHUTDOWN, with the construction time as its state timestamp; the
    // context is held through RequiredAppContextImpl and read back later through getContext.
    protected PaymentSystem(final StoreType store, final Context context) {
        this.store = store;

        this.contextProvider = new RequiredAppContextImpl(context);

        this.products = new HashMap<>();

        this.state = ServiceState.SHUTDOWN;
        this.stateChangedAt = System.currentTimeMillis();
    }

    public enum StoreType {
        GET_JAR,
        GOOGLE_PLAY,
        LICENSED
    }

    // Integer states kept in the state field: ERROR is 1, SHUTDOWN 2, STARTING 3, RUNNING 4 and
    // STOPPING 5. After construction only setState writes them.
    public static final class ServiceState {
        protected ServiceState() {
        }

        public static final int ERROR = 1;
        public static final int RUNNING = 4;
        public static final int SHUTDOWN = 2;
        public static final int STARTING = 3;
        public static final int STOPPING = 5;
    }

    // Products keyed by SKU. registerProduct fills this map, findProduct reads it, and restoreAll
    // passes its values to the subclass.
    private final HashMap<String, Product> products;
    // Key under which SystemRegistry files this system, so one map cannot hold two systems with
    // the same store type.
    final StoreType store;

    protected abstract boolean tryRestore();

    protected abstract boolean restoreProducts(final Collection<Product> products);

    protected abstract int getTitleRes();

    protected abstract int getDescriptionRes();

    protected abstract int getIconRes();

    private final RequiredAppContextImpl contextProvider;

    // Throws ReferenceClearedException when the provider's reference is gone; start treats that
    // exception, like a null context, as a startup error.
    protected final Context getContext() throws ReferenceClearedException {
        return this.contextProvider.get();
    }

    private int state;
    private long stateChangedAt;

    // Setting the current state again leaves stateChangedAt untouched, so the timestamp marks the
    // last real change: STARTING, RUNNING, RUNNING keeps the time of the switch to RUNNING.
    protected final void setState(int newState) {
        if (newState != this.state) {
            this.stateChangedAt = System.currentTimeMillis();
            this.state = newState;
        }
    }

    // Pairs a listener with its owning system and, when created on a thread that has a Looper,
    // with a Handler for that thread so callbacks can be delivered back to it.
    protected static class ListenerHolder<TListener extends BaseListener> {

        protected ListenerHolder(PaymentSystem owner, TListener listener) {
            this.owner = owner;
            this.listener = listener;

            // Without a listener no handler is made and dispatch does nothing, so a notifier
            // created with null, like the shutdown notifier in start, only changes the owner's
            // state.
            if (this.listener != null) {
                try {
                    if (Looper.myLooper() != null) {
                        // The no-argument Handler binds to the current thread's Looper, which was
                        // just checked to exist; on a thread without one, handler stays null and
                        // callbacks run inline.
                        this.handler = new Handler();
                    }
                } catch (final Exception ignored) {
                    this.handler = null;
                }
            }
        }

        final PaymentSystem owner;
        TListener listener = null;
        private Handler handler = null;
        /**
         * Once true, dispatch stops posting and runs callbacks on whatever thread calls it.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);

        public final void markCompleted() {
            completed.set(true);
        }

        // Runs inline when there is no handler, when already on the handler's looper,
        // or once marked completed; otherwise posts to the creating thread.
        protected final void dispatch(final Runnable runnable) {
            if (listener != null && owner != null) {
                if (handler == null) {
                    runnable.run();
                } else {
                    if (handler.getLooper() == Looper.myLooper()) {
                        runnable.run();
                    } else if (completed.get()) {
                        runnable.run();
                    } else {
                        // Posting returns at once, so a callback reported from another thread
                        // reaches the listener later, on the creating thread's queue.
                        handler.post(runnable);
                    }
                }
            }
        }
    }

    public interface SystemProvider {
        Collection<PaymentSystem> getSystems();
    }

    protected interface BaseListener {
    }

    public interface StartupListener extends BaseListener {
        void onStarted();

        void onStartFailed();
    }

    // Marked completed at construction, so its callbacks are never posted and run on the thread
    // that reports the startup outcome. This lets SystemRegistry.connect receive the callback
    // while it blocks its own thread.
    protected static final class StartupNotifier extends ListenerHolder<StartupListener> {
        public StartupNotifier(final PaymentSystem owner, final StartupListener listener) {
            super(owner, listener);
            this.markCompleted();
        }

        /**
         * Only moves the owner to STARTING; the dispatched runnable has an empty body, so the
         * listener is not called.
         */
        public final void markStarting() {
            final PaymentSystem owner = this.owner;
            final StartupListener listener = this.listener;

            owner.setState(ServiceState.STARTING);

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * RUNNING is set before dispatching, so the state has already changed when onStarted runs.
         */
        public final void markRunning() {
            final PaymentSystem owner = this.owner;
            final StartupListener listener = this.listener;

            owner.setState(ServiceState.RUNNING);

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });
        }

        /**
         * start uses this for a null context, for an already connected system and for any
         * exception, each ending in onStartFailed.
         */
        public final void markError() {
            final PaymentSystem owner = this.owner;
            final StartupListener listener = this.listener;

            owner.setState(ServiceState.ERROR);

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onStartFailed();
                }
            });
        }
    }

    public interface ShutdownListener extends BaseListener {
        void onShutdown();
    }

    // Also marked completed at construction, so onShutdown runs on the thread that calls
    // markShutdown.
    protected static final class ShutdownNotifier extends ListenerHolder<ShutdownListener> {

        public ShutdownNotifier(final PaymentSystem owner, final ShutdownListener listener) {
            super(owner, listener);

            this.markCompleted();
        }

        /**
         * Moves the owner to STOPPING without calling the listener.
         */
        public final void markStopping() {
            final PaymentSystem owner = this.owner;
            final ShutdownListener listener = this.listener;

            owner.setState(ServiceState.STOPPING);

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * Sets SHUTDOWN first, then calls onShutdown on the calling thread.
         */
        public final void markShutdown() {
            final PaymentSystem owner = this.owner;
            final ShutdownListener listener = this.listener;

            owner.setState(ServiceState.SHUTDOWN);

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onShutdown();
                }
            });
        }
    }

    public interface PurchaseListener extends BaseListener {
        void onPurchased(PaymentSystem store, String productSku);

        void onRefunded(PaymentSystem store, String productSku);
    }

    // Unlike the startup and shutdown notifiers, this one is not marked completed here. When it is
    // created on a Looper thread, results reported from another thread are posted back to that
    // thread.
    protected static final class PurchaseNotifier extends ListenerHolder<PurchaseListener> {
        public PurchaseNotifier(final PaymentSystem owner, final PurchaseListener listener) {
            super(owner, listener);
        }

        public final void notifyPurchased(final String productSku) {
            final PaymentSystem owner = this.owner;
            final PurchaseListener listener = this.listener;

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchased(owner, productSku);
                }
            });
        }

        public final void notifyRefunded(final String productSku) {
            final PaymentSystem owner = this.owner;
            final PurchaseListener listener = this.listener;

            this.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.onRefunded(owner, productSku);
                }
            });
        }
    }

    protected abstract void performSetup(StartupNotifier startupNotifier, ShutdownNotifier shutdownNotifier);

    // The shutdown notifier passed to performSetup has no listener, so calls on it only update the
    // state.
    public final void start(final StartupListener listener) {
        final StartupNotifier startupNotifier = new StartupNotifier(this, listener);
        final ShutdownNotifier shutdownNotifier = new ShutdownNotifier(this, null);

        try {
            final Context context = getContext();

            // A null context and an already connected system both end in ERROR without calling
            // performSetup.
            if (context == null) {
                startupNotifier.markError();
            } else if (!this.isConnected()) {
                // STARTING is recorded before performSetup runs; if performSetup throws, the catch
                // below replaces it with ERROR.
                startupNotifier.markStarting();

                this.performSetup(startupNotifier, shutdownNotifier);
            } else {
                startupNotifier.markError();
            }
        } catch (final Exception ignored) {
            // Catches ReferenceClearedException from getContext as well as anything thrown by
            // performSetup, and turns both into onStartFailed.
            startupNotifier.markError();
            return;
        }
    }

    protected abstract void performShutdown(final ShutdownNotifier shutdownNotifier);

    // Sets STOPPING without notifying anyone, then hands performShutdown the notifier that carries
    // the caller's listener.
    public final void shutdown(final ShutdownListener listener) {
        final ShutdownNotifier shutdownNotifier = new ShutdownNotifier(this, listener);

        shutdownNotifier.markStopping();

        this.performShutdown(shutdownNotifier);
    }

    // State of the one purchase in flight: purchase fills all three just before launching the
    // intent sender, and onActivityResult clears them; -1 means nothing is pending.
    private PurchaseNotifier pendingListener = null;
    private String pendingProductId = null;
    private int requestCode = -1;

    @SuppressWarnings("ConstantConditions")
    public final boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A result with another request code returns false and changes nothing, so the caller can
        // route it elsewhere. Past this check the method always returns true and clears the
        // pending purchase.
        if (requestCode != this.requestCode)
            return false;

        boolean handled = false;

        if (data != null) {
            final Product product = this.findProduct(this.pendingProductId);

            if (product != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK with non-null data and a registered product reaches the
                    // subclass's handlePurchaseResult.
                    this.handlePurchaseResult(product, this.pendingListener, data);

                    handled = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel counts as handled only if the subclass override returns true; the
                    // default implementation returns false.
                    if (this.onPurchaseFailed(product, this.pendingListener, data))
                        handled = true;
                }
            }
        }

        // Every unhandled case, including null data, an unknown product or any other result code,
        // is reported through onRefunded with the pending product id.
        if (!handled)
            this.pendingListener.notifyRefunded(this.pendingProductId);

        this.pendingListener = null;
        this.pendingProductId = null;
        this.requestCode = -1;

        return true;
    }

    public final boolean purchase(final String productId, final Activity activity, final PurchaseListener purchaseListener) {

        // Clearing first drops any earlier pending purchase, so a late result for it no longer
        // matches requestCode.
        this.pendingListener = null;
        this.pendingProductId = null;
        this.requestCode = -1;

        boolean ok = false;

        final Product product = this.isConnected() ? this.findProduct(productId) : null;

        // For a connected, registered product that is not already OWNED, tryRestore gets the first
        // chance; if it returns true, purchase returns true without launching a purchase.
        if (product != null && product.ownership != Product.OwnershipState.OWNED) {
            final PurchaseNotifier dummyNotifier = new PurchaseNotifier(this, purchaseListener);
            ok = this.tryRestore();
        }

        if (ok)
            return true;

        // Checked again after tryRestore: the method returns false for a disconnected system, an
        // unknown SKU or a product that is now OWNED.
        if (!this.isConnected())
            return false;

        final Product topProduct = this.findProduct(productId);

        if (topProduct == null || topProduct.ownership == Product.OwnershipState.OWNED) {
            return false;
        }

        if (activity != null) {
            final PendingIntent pendingIntent = createBuyIntent(topProduct);

            if (pendingIntent != null) {
                try {
                    // Fixed request code that onActivityResult compares against to recognise this
                    // purchase's result.
                    final int requestCode = 1024;

                    // Pending state is set before startIntentSenderForResult because the result
                    // arrives later through onActivityResult; if launching throws, the catch rolls
                    // all three back.
                    this.pendingListener = new PurchaseNotifier(this, purchaseListener);
                    this.pendingProductId = productId;
                    this.requestCode = requestCode;

                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);

                    ok = true;
                } catch (final Exception ignored) {
                    this.pendingListener = null;
                    this.pendingProductId = null;

                    this.requestCode = -1;
                }
            }
        }

        // true only when the intent sender was launched; a null activity or a null buy intent
        // returns false and leaves nothing pending.
        if (!ok)
            return false;

        return true;
    }

    // Returns null when disconnected, for an unknown SKU, or for an OWNED product. The title,
    // description and icon come from the subclass's resource getters, not from the product's own
    // text.
    public final ProductInfo getProductInfo(final String sku) {

        if (!this.isConnected())
            return null;

        Product product = this.findProduct(sku);

        if (product == null)
            return null;

        if (product.ownership == Product.OwnershipState.OWNED)
            return null;

        final ProductInfo ret = new ProductInfo(this.store, sku, product.priceText,
                this.getTitleRes(), this.getDescriptionRes(), this.getIconRes());

        {
            boolean ok = true;

            // Any zero among the title, description or icon makes the whole result null.
            ok = ok && ret.titleRes != 0;
            ok = ok && ret.descriptionRes != 0;
            ok = ok && ret.iconRes != 0;

            if (!ok) return null;
        }

        return ret;
    }

    // By default every cancel is unhandled, so onActivityResult reports onRefunded; subclasses
    // override this to claim the cancel.
    protected boolean onPurchaseFailed(final Product product, final PurchaseNotifier purchaseNotifier, final Intent intent) {
        return false;
    }

    protected abstract void handlePurchaseResult(final Product product, final PurchaseNotifier purchaseNotifier, final Intent intent);

    // A null or empty SKU returns null without touching the map.
    final Product findProduct(final String sku) {

        if (TextUtils.isEmpty(sku))
            return null;

        return this.products.get(sku);
    }

    // Needs a connected system. A SKU already in the map returns true without calling
    // createProduct, so registering "gold" twice creates one product; a null from createProduct
    // returns false and stores nothing.
    public final boolean registerProduct(final String sku, final String title, final String description) {

        if (!this.isConnected())
            return false;

        if (this.findProduct(sku) != null)
            return true;

        Product product = this.createProduct(sku, title, description);

        if (product != null) {
            this.products.put(sku, product);
            return true;
        }

        return false;
    }

    protected abstract Product createProduct(final String sku, final String title, final String description);

    // Passes the map's values to the subclass; returns false when disconnected or when no products
    // have been registered.
    public final boolean restoreAll() {

        if (!this.isConnected())
            return false;

        if (this.products.isEmpty())
            return false;

        return restoreProducts(this.products.values());
    }

    // UNKNOWN covers a disconnected system, a SKU that was never registered and a product whose
    // state is still UNKNOWN.
    public final Product.OwnershipState getOwnership(final String sku) {

        if (!this.isConnected())
            return Product.OwnershipState.UNKNOWN;

        Product product = this.findProduct(sku);

        if (product == null)
            return Product.OwnershipState.UNKNOWN;

        return product.ownership;
    }

    public abstract boolean isConnected();

    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "ObjectEquality"})
    protected abstract static class Product {
        public Product(final String sku, final String title, final String description, final String priceText) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.priceText = priceText;

            this.ownership = OwnershipState.UNKNOWN;
        }

        final String sku;
        final String title;
        final String description;

        final String priceText;

        public enum OwnershipState {
            UNKNOWN,
            NOT_OWNED,
            OWNED
        }

        OwnershipState ownership;

        public abstract boolean isAvailable();

        @Override
        public boolean equals(final Object obj) {
            if (obj == null)
                return false;

            if (obj == this)
                return true;

            // A String is compared with sku only, so a product equals its own SKU string.
            if (obj instanceof String) {
                return TextUtil.equalsOrBothEmpty(this.sku, ((String) obj));
            }

            if (!(obj instanceof Product))
                return false;

            final Product other = (Product) obj;

            // Two products are equal when sku, title, description and priceText all match under
            // TextUtil.equalsOrBothEmpty.
            if (!TextUtil.equalsOrBothEmpty(this.sku, other.sku))
                return false;

            if (!TextUtil.equalsOrBothEmpty(this.title, other.title))
                return false;

            if (!TextUtil.equalsOrBothEmpty(this.description, other.description))
                return false;

            if (!TextUtil.equalsOrBothEmpty(this.priceText, other.priceText))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the four strings with a multiplier of 13, counting null as 0: sku "a" (hash
            // 97) with the rest null gives 97*13*13*13 = 213109.
            int ret = 0;

            ret += sku == null ? 0 : sku.hashCode();
            ret *= 13;
            ret += title == null ? 0 : title.hashCode();
            ret *= 13;
            ret += description == null ? 0 : description.hashCode();
            ret *= 13;
            ret += priceText == null ? 0 : priceText.hashCode();

            return ret;
        }

        @Override
        public String toString() {
            return this.getClass().getName() + " { id : " + this.sku + ", name : " + this.title + ", desc : " + this.description + ", price : " + this.priceText + "}";
        }
    }

    // Display data built by getProductInfo; priceIconRes is always 0, as the constructor sets it.
    public static final class ProductInfo {

        protected ProductInfo(StoreType store, String productId, String price, int titleRes, int descriptionRes, int iconRes) {
            this.store = store;
            this.productId = productId;
            this.price = price;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
            this.priceIconRes = 0;
        }

        public final StoreType store;
        public final String productId;
        public final String price;
        public final int titleRes;
        public final int descriptionRes;
        public final int iconRes;
        public final int priceIconRes;
    }

    public static final class ValueOverride {
        ValueOverride(final String original, final String override) {
            this.original = original;
            this.replacement = override;
        }

        /**
         * Keeps original when replacement is null, empty or the same text: ("Gold", "") gives
         * "Gold", while ("Gold", "Silver") gives "Silver".
         */
        static String pickValue(final String original, final String replacement) {
            if (TextUtils.isEmpty(replacement) || TextUtils.equals(original, replacement)) {
                return original;
            }

            return replacement;
        }

        final String original;
        final String replacement;
    }

    @Override
    public String toString() {
        // For example, a GOOGLE_PLAY system prints "STG/PaymentSystem.GOOGLE_PLAY".
        return "STG/PaymentSystem." + this.store.name();
    }

    // If this returns null, purchase returns false and leaves no pending state.
    protected abstract PendingIntent createBuyIntent(final Product product);

}
