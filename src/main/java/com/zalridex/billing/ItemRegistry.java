/*
 * Keeps one process-wide registry of offers keyed by product id, each with a list of name/value
 * tags. Offers share the registry's read-write lock. A reference count drives the lifecycle: the
 * first acquire runs init, which creates the context holder and a PurchaseWorker and queues a
 * license check. The last release runs shutdown, which queues a final task and then stops the
 * worker. While ready, refresh queues one chained task that waits for connectivity, queries owned
 * keys, loads each offer and asks the store about purchases, subscriptions, discounts and
 * ownership. Callbacks then write the results back into the offers.
 */
package com.zalridex.billing;

import android.content.Context;
import android.text.TextUtils;

import com.zalridex.application.Config;
import com.zalridex.application.MainApp;
import com.zalridex.util.ConnectivityHelper;
import com.zalridex.util.WorkerExecutor;
import com.zalridex.util.reference.ContextWrappers.AppContexts.OptionalAppContext.DefaultOptionalAppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ItemRegistry {
    /**
     * The only instance, because the constructor is private.
     */
    public static final ItemRegistry INSTANCE = new ItemRegistry();

    /**
     * Non-null only between init and shutdown; isReady and refresh both depend on it.
     */
    public PurchaseWorker taskQueue = null;
    /**
     * The same lock is passed to every Offer in addItem, so registry and offers are guarded
     * together. Being reentrant, it lets a thread that holds the write lock still take the read
     * lock inside getItem.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * A TreeMap keeps offers sorted by product id, so the per-offer steps in refresh run in id
     * order.
     */
    public final Map<String, Offer> items = new TreeMap<>();
    /**
     * addItem creates one entry here for each offer, so a lookup gives null only for ids that were
     * never added.
     */
    private final Map<String, TagList> tagLists = new TreeMap<>();
    private ConnectivityHelper.ConnectionStatus osType = ConnectivityHelper.ConnectionStatus.UNKNOWN;
    public DefaultOptionalAppContext environment = null;
    /**
     * Counts acquire calls minus release calls; only the changes 0 to 1 and 1 to 0 do any work.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);

    private ItemRegistry() {
    }

    /**
     * Takes the read lock and returns the offer, or null for an unknown id.
     */
    public final Offer getItem(String productId) {
        Lock lock = readLock();
        lock.lock();
        final Offer result;
        try {
            result = items.get(productId);
            if (result != null) {
            } else {
                Object[] arrayOfObject = new Object[1];
                arrayOfObject[0] = productId;
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    // Returns the preferred theme tag if it is unlocked, otherwise the last unlocked theme tag.
    public final String findTheme(String tag, String preferredTheme) {
        Lock lock = readLock();
        lock.lock();
        String str2 = null;
        try {
            // Tags are searched only when the offer with this id is owned.
            if (isActive(tag)) {
                TagList tagList = tagLists.get(tag);
                if (tagList != null) {
                    int i = 0;
                    while (i < tagList.entries.size()) {
                        TagList.Tag tag2 = tagList.entries.get(i);
                        String tagName = tag2.name;
                        String tagValue = tag2.value;
                        // A tag qualifies when its name starts with theme_ and no unowned offer
                        // carries the same name/value pair. Passing null means collectTags only
                        // tests and collects no ids.
                        if (tagName.indexOf("theme_") == 0 && collectTags(tagName, tagValue, null)) {
                            // An exact match returns at once, and the finally block still unlocks.
                            // Otherwise the last qualifying name wins: with theme_a and theme_b
                            // qualifying and theme_c preferred, the result is theme_b.
                            if (TextUtils.equals(tagName, preferredTheme)) {
                                return tagName;
                            } else {
                                str2 = tagName;
                            }
                        }
                        i++;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return str2;
    }

    public final Lock readLock() {
        return rwLock.readLock();
    }

    /**
     * Only the change from 0 to 1 runs init; later calls just raise the count. If the count had
     * gone below zero, for example -1 to 0, init is not run. The result tells whether the registry
     * is now ready.
     */
    public final boolean acquire(Context context) {
        int newRef = refCount.incrementAndGet();
        if (newRef <= 1) {
            if (newRef == 1) {
                init(context);
            }
        }
        return isReady();
    }

    /**
     * Returns false without queueing anything when the registry is not ready, the held context is
     * gone, or there is no worker. Otherwise it queues the chain and returns true at once, before
     * any step runs.
     */
    public final boolean refresh(Loader loader) {
        if (!isReady()) {
            return false;
        }
        final Context context = environment.get();
        if (context == null) {
            return false;
        }
        osType = ConnectivityHelper.getConnectionStatus(context);
        // A local copy, so every queued step uses the same worker even if shutdown later nulls the
        // field.
        final PurchaseWorker worker = taskQueue;
        if (worker == null) {
            return false;
        }

        // The write lock is passed to newTask as it is; refresh itself never locks it.
        final Lock lock = writeLock();
        final BillingCallbacks.Callback itemsCallback = loader.itemList;
        final BillingCallbacks.Callback ownedCallback = loader.ownedState;

        // Steps run in the order they are added: wait for a connection, fetch owned keys into the
        // loader's item list, load every offer, check purchases, check for an active subscription
        // into the loader's owned state, look up discounts, and finally fetch ownership.
        WorkerExecutor.ChainedTask task = worker.newTask(lock);
        task.then(ConnectivityHelper.createConnectionWaiter(context));
        task.then(new Runnable() {
            @Override
            public void run() {
                worker.getOwnedKeys(itemsCallback);
            }
        });

        // The offers are captured when refresh is called, so an offer added afterwards gets no
        // step in this chain.
        for (final Offer offer : items.values()) {
            task.then(new Runnable() {
                @Override
                public void run() {
                    offer.load(context);
                }
            });
        }

        for (final Offer offer : items.values()) {
            task.then(new Runnable() {
                @Override
                public void run() {
                    worker.checkPurchaseMatch(offer.getId(), offer.getTitle(), offer.getDescription(), null);
                }
            });
        }

        task.then(new Runnable() {
            @Override
            public void run() {
                worker.hasActiveSubscription(ownedCallback);
            }
        });

        for (final Offer offer : items.values()) {
            // Each offer gets its own Callback, so a discount override found by the store is
            // applied to that offer only.
            final ItemRegistry.Callback callback = new ItemRegistry.Callback(offer);
            task.then(new Runnable() {
                @Override
                public void run() {
                    worker.findDiscount(offer.getId(), offer.getTitle(), offer.getDescription(), callback);
                }
            });
        }

        for (final Offer offer : items.values()) {
            // Each ThemeCallback carries its offer and the context, so it can set ownership and
            // notify listeners when the state arrives.
            final ItemRegistry.ThemeCallback themeCallback = new ItemRegistry.ThemeCallback(offer, context);
            task.then(new Runnable() {
                @Override
                public void run() {
                    worker.getOwnershipState(offer.getId(), themeCallback);
                }
            });
        }
        // The loader is passed as the completion callback for the whole chain.
        task.execute(loader);

        return true;
    }

    /**
     * Returns true only when a new pair is stored. An unknown id or a pair already present after
     * trimming returns false, so " gold " and "gold" count as the same. tagName and tagValue must
     * be non-null because both are trimmed.
     */
    public final boolean addTag(String productId, String tagName, String tagValue) {
        Lock lock = writeLock();
        lock.lock();
        boolean added;
        try {
            // getItem takes the read lock while this thread holds the write lock, which the
            // reentrant lock permits.
            Offer offer = getItem(productId);
            added = false;
            if (offer != null) {
                TagList tagList = tagLists.get(productId);
                if (tagList != null) {
                    String name = tagName.trim();
                    String value = tagValue.trim();
                    if (!tagList.contains(name, value)) {
                        tagList.entries.add(tagList.new Tag(name, value));
                        added = true;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return added;
    }

    /**
     * An empty or null id returns false. An id already present returns true and leaves the
     * existing offer as it is. A new offer is loaded with the context while the write lock is
     * held, then put in both maps together.
     */
    public final boolean addItem(String id, String title, String description, String category, String replacementId, Context context) {
        Lock lock = writeLock();
        lock.lock();
        try {
            if (TextUtils.isEmpty(id)) {
                return false;
            }
            if (items.containsKey(id)) {
                return true;
            }
            Offer offer = new Offer(id, title, description, category, replacementId, rwLock);
            offer.load(context);
            TagList tagList = new TagList(id);
            items.put(id, offer);
            tagLists.put(id, tagList);
        } finally {
            lock.unlock();
        }
        return true;
    }

    // Collects the ids of unowned items carrying the tag; returns true when there are none.
    public final boolean collectTags(String tagName, String tagValue, Collection<String> result) {
        boolean res = true;
        Lock lock = this.readLock();
        lock.lock();
        try {
            if (result != null) {
                // The collection is cleared first, so it holds only the ids found by this call.
                result.clear();
            }
            for (Offer offer : this.items.values()) {
                String offerId = offer.getId();
                TagList tagList = this.tagLists.get(offerId);
                // Owned offers never count, so a tag carried only by owned offers gives true.
                if (tagList != null && tagList.contains(tagName, tagValue) && !offer.isOwned()) {
                    res = false;
                    if (result != null) {
                        result.add(offerId);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return res;
    }

    public final Lock writeLock() {
        return rwLock.writeLock();
    }

    /**
     * Runs from acquire on the change from 0 to 1. The payment provider comes from the app config
     * and is null when there are no config params. The license check is queued after a connection
     * wait, with no completion callback.
     */
    public final synchronized void init(final Context context) {
        final PaymentSystem.SystemProvider provider;
        final Config.Params.Interface configParams = MainApp.GetConfigParams(context);
        if (configParams != null) {
            provider = configParams.AllocPaymentSystemFactory(context);
        } else {
            provider = null;
        }
        environment = new DefaultOptionalAppContext(context);
        osType = ConnectivityHelper.getConnectionStatus(environment.get());
        taskQueue = new PurchaseWorker();

        final PurchaseWorker worker = taskQueue;
        final PaymentSystem.SystemProvider systemProvider = provider;
        final Runnable o = new Runnable() {
            @Override
            public void run() {
                worker.checkLicensed(systemProvider, null);
            }
        };

        worker.newTask(null).then(ConnectivityHelper.createConnectionWaiter(environment.get())).then(o).execute((WorkerExecutor.ChainedTask.Callback) null);
    }

    /**
     * True only for a known offer that is owned; an unknown id gives false.
     */
    public final boolean isActive(String productId) {
        Lock lock = readLock();
        lock.lock();
        try {
            Offer offer = getItem(productId);
            return offer != null ? offer.isOwned() : false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ready means at least one acquire is outstanding and init has created a worker.
     */
    public final boolean isReady() {
        PurchaseWorker taskQueue = this.taskQueue;
        return refCount.get() > 0 && taskQueue != null;
    }

    /**
     * Only the change from 1 to 0 runs shutdown; releasing past zero does nothing more. The result
     * is true once the registry is no longer ready.
     */
    public final boolean release() {
        int newRef = refCount.decrementAndGet();
        if (newRef >= 0) {
            if (newRef == 0) {
                shutdown();
            }
        }
        return !isReady();

    }

    /**
     * The context holder is cleared and the worker field nulled before anything is queued, so
     * isReady and refresh see the registry as shut down at once. Disposer stops the worker only
     * after the final task completes.
     */
    public final synchronized void shutdown() {
        environment.clear();
        environment = null;
        final PurchaseWorker worker = taskQueue;
        taskQueue = null;
        if (worker != null) {
            Runnable o = new Runnable() {
                @Override
                public void run() {
                    worker.areAllEntitled(null);
                }
            };
            worker.newTask(null).then(o).execute(new ItemRegistry.Disposer(worker));
        }
    }

    /**
     * Links each offer to the offer named by its replacement id. An empty id, or an id not in the
     * registry, gives null, so offer A pointing to "B" gets offer B only if B was added first.
     */
    public final void refreshItems() {
        Lock lock = this.writeLock();
        lock.lock();
        try {
            for (Offer offer : this.items.values()) {
                String replacement = offer.getReplacementId();
                if (TextUtils.isEmpty(replacement)) {
                    offer.setReplacement(null);
                    continue;
                }
                offer.setReplacement(this.getItem(replacement));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The tags (name, value) of one offer.
     */
    static final class TagList {
        final String offerId;
        final List<Tag> entries = new ArrayList<>();

        TagList(String offerId) {
            this.offerId = offerId;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a (null, null) pair matches a stored
         * (null, null) tag.
         */
        final boolean contains(String name, String value) {
            for (Tag tag : entries) {
                if (TextUtils.equals(tag.name, name) && TextUtils.equals(tag.value, value)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An inner class, created through tagList.new Tag so that it is tied to its list.
         */
        final class Tag {
            final String name;
            final String value;

            Tag(String name, String value) {
                this.name = name;
                this.value = value;
            }
        }
    }

    /**
     * Told of a product id when a purchase adds it or a refund removes it; PurchaseCallback calls
     * it.
     */
    public interface Listener {
        void onAdded(String productId);

        void onRemoved(String productId);
    }

    /**
     * refresh hands itemList to getOwnedKeys and ownedState to hasActiveSubscription, and uses the
     * loader as the chain's completion callback. The getters return whatever those callbacks hold
     * when they are read.
     */
    public abstract static class Loader extends BillingCallbacks.RequestTracker
    {
        final BillingCallbacks.ValueCallback<Boolean> ownedState = createCallback();
        final BillingCallbacks.ValueCallback<Collection<PaymentSystem.StoreType>> itemList = createCallback();

        public final Boolean getOwned()
        {
            return ownedState.value;
        }

        public final Collection<PaymentSystem.StoreType> getItems() {
            return itemList.value;
        }
    }

    final class Callback extends BillingCallbacks.ValueCallback {
        public Callback(Offer offer) {
            this.offer = offer;
        }

        private final Offer offer;

        /**
         * A null override is ignored; otherwise the offer's values are replaced by the store's
         * override.
         */
        @Override
        public final void onValue(Object param) {
            final PaymentSystem.ValueOverride override = (PaymentSystem.ValueOverride) param;
            if (override != null) {
                offer.applyOverride(override);
            }
        }
    }

    final class ThemeCallback extends BillingCallbacks.ValueCallback {

        private final Offer offer;
        private final Context context;

        public ThemeCallback(final Offer offer, Context context) {
            this.offer = offer;
            this.context = context;
        }

        @Override
        public final void onValue(Object object) {
            PaymentSystem.Product.OwnershipState state = (PaymentSystem.Product.OwnershipState) object;
            // if unknown do not change the offer state
            if (state != PaymentSystem.Product.OwnershipState.UNKNOWN) {
                // OWNED sets the offer owned and any other known state sets it not owned. Both are
                // recorded as coming from the server, and listeners are then notified with the
                // captured context.
                boolean success = state == PaymentSystem.Product.OwnershipState.OWNED;
                offer.setOwned(success, Offer.Source.SERVER);
                offer.notifyListeners(context);
            }
        }
    }

    final class Disposer implements WorkerExecutor.ChainedTask.Callback {
        private final PurchaseWorker worker;

        protected Disposer(PurchaseWorker worker) {
            this.worker = worker;
        }

        /**
         * Runs when the final shutdown task finishes, so the worker is stopped only after it has
         * run.
         */
        @Override
        public final void onDone() {
            worker.shutdownAndAwait();
        }
    }
}
