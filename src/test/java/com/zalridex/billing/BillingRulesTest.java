/*
 * Exercises the billing layer under Robolectric: how several stores vote on whether a product is
 * owned, how a registry moves stores between its pending and connected maps, how an activity
 * result is matched to the purchase request that started it, and how item tags lock choices and
 * pick themes. TestSystem is a PaymentSystem whose start outcome and product ownership are plain
 * fields each test sets. vote builds one such system per state and drives a PurchaseWorker in a
 * fixed order: licence check, then product match, then ownership query. It waits on each step's
 * callback through await. Every test runs after TestSupport.reset().
 */
package com.zalridex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalridex.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest
{
    /** A store whose start succeeds or fails as told and whose products have the ownership given. */
    static final class TestSystem extends PaymentSystem
    {
        /**
         * performSetup reads this flag to decide between markRunning and markError, so a test must
         * set it before the system is started or connected.
         */
        boolean startSucceeds = true;
        /**
         * Only performSetup and performShutdown write this, so a failed start leaves it false and
         * a shutdown clears it.
         */
        boolean connected = false;
        /**
         * Copied into every product createProduct builds; vote gives each system its own value.
         */
        Product.OwnershipState ownership = Product.OwnershipState.NOT_OWNED;

        TestSystem(final StoreType type)
        {
            super(type, RuntimeEnvironment.getApplication());
        }

        /**
         * Reports the start outcome synchronously through the startup notifier; the shutdown
         * notifier is not used here.
         */
        @Override protected void performSetup(final StartupNotifier startup, final ShutdownNotifier shutdown)
        {
            connected = startSucceeds;
            if (startSucceeds) startup.markRunning(); else startup.markError();
        }
        @Override protected void performShutdown(final ShutdownNotifier shutdown)
        {
            connected = false;
            shutdown.markShutdown();
        }
        @Override public boolean isConnected() { return connected; }
        @Override protected Product createProduct(final String sku, final String title, final String description)
        {
            // The product carries the price text "1" and reports itself unavailable.
            final Product product = new Product(sku, title, description, "1")
            {
                @Override public boolean isAvailable() { return false; }
            };
            product.ownership = ownership;
            return product;
        }
        /**
         * Restoring always reports failure and the resource ids are all 1, so none of these paths
         * affect the outcomes tested here.
         */
        @Override protected boolean tryRestore() { return false; }
        @Override protected boolean restoreProducts(final Collection<Product> products) { return false; }
        @Override protected int getTitleRes() { return 1; }
        @Override protected int getDescriptionRes() { return 1; }
        @Override protected int getIconRes() { return 1; }
        @Override protected void handlePurchaseResult(final Product product, final PurchaseNotifier notifier, final Intent intent) { }
        /**
         * Gives purchase() an immutable PendingIntent for a bare "buy" action with request code 0.
         */
        @Override protected PendingIntent createBuyIntent(final Product product)
        {
            final Context context = RuntimeEnvironment.getApplication();
            return PendingIntent.getActivity(context, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
    }

    /**
     * Passes call a callback that stores the value and sets done, then TestSupport.waitFor blocks
     * until done is set. It returns whatever value arrived, which may be null. The one-element
     * array lets the lambda write the flag.
     */
    private static <T> T await(final PurchaseWorker worker, final java.util.function.Consumer<BillingCallbacks.Callback<T>> call) throws Exception
    {
        final AtomicReference<T> result = new AtomicReference<>();
        final boolean[] done = { false };
        call.accept(value -> { result.set(value); done[0] = true; });
        TestSupport.waitFor(() -> done[0]);
        return result.get();
    }

    /**
     * System i gets StoreType.values()[i], so each system has a distinct store type; this needs no
     * more states than StoreType has values.
     */
    private static PaymentSystem.Product.OwnershipState vote(final PaymentSystem.Product.OwnershipState... states) throws Exception
    {
        final PurchaseWorker worker = new PurchaseWorker();
        final List<PaymentSystem> systems = new ArrayList<>();
        for (int i = 0; i < states.length; i++)
        {
            final TestSystem system = new TestSystem(PaymentSystem.StoreType.values()[i]);
            system.ownership = states[i];
            systems.add(system);
        }
        // The licence check is expected to succeed exactly when at least one system is given; the
        // explicit Boolean type lets await infer its callback type.
        assertEquals(states.length > 0, BillingRulesTest.<Boolean>await(worker, cb -> worker.checkLicensed(() -> systems, cb)));
        // The match result is ignored; this step only has to finish before ownership is asked for
        // "sku".
        BillingRulesTest.<Boolean>await(worker, cb -> worker.checkPurchaseMatch("sku", "title", "text", cb));
        return await(worker, cb -> worker.getOwnershipState("sku", cb));
    }

    @Test
    public void ownershipIsVotedByTheConnectedStores() throws Exception
    {
        // OWNED wins if any store reports it. Two NOT_OWNED votes give NOT_OWNED. NOT_OWNED with
        // UNKNOWN gives UNKNOWN, and no stores at all also gives UNKNOWN.
        final PaymentSystem.Product.OwnershipState owned = PaymentSystem.Product.OwnershipState.OWNED;
        final PaymentSystem.Product.OwnershipState notOwned = PaymentSystem.Product.OwnershipState.NOT_OWNED;
        final PaymentSystem.Product.OwnershipState unknown = PaymentSystem.Product.OwnershipState.UNKNOWN;
        assertEquals(owned, vote(notOwned, owned, unknown));
        assertEquals(notOwned, vote(notOwned, notOwned));
        assertEquals(unknown, vote(notOwned, unknown));
        assertEquals(unknown, vote());
    }

    @Test
    public void systemsMoveBetweenPendingAndConnected()
    {
        final SystemRegistry registry = new SystemRegistry();
        final TestSystem good = new TestSystem(PaymentSystem.StoreType.GOOGLE_PLAY);
        final TestSystem failing = new TestSystem(PaymentSystem.StoreType.LICENSED);
        failing.startSucceeds = false;
        // addSystem is keyed by store type: a second GOOGLE_PLAY system is refused while one is
        // already pending.
        assertTrue(SystemRegistry.addSystem(good, registry.pendingSystems));
        assertFalse(SystemRegistry.addSystem(new TestSystem(PaymentSystem.StoreType.GOOGLE_PLAY), registry.pendingSystems));
        SystemRegistry.addSystem(failing, registry.pendingSystems);

        // A successful start moves the system from pending to connected under its type.
        assertTrue(registry.connect(PaymentSystem.StoreType.GOOGLE_PLAY));
        assertSame(good, registry.connectedSystems.get(PaymentSystem.StoreType.GOOGLE_PLAY));
        assertFalse(registry.pendingSystems.containsKey(PaymentSystem.StoreType.GOOGLE_PLAY));

        // A failed start returns false and leaves the system in pending.
        assertFalse(registry.connect(PaymentSystem.StoreType.LICENSED));
        assertSame(failing, registry.pendingSystems.get(PaymentSystem.StoreType.LICENSED));

        // Disconnecting shuts the system down and puts it back in pending; a second disconnect
        // finds nothing connected and returns false.
        assertTrue(registry.disconnect(PaymentSystem.StoreType.GOOGLE_PLAY));
        assertSame(good, registry.pendingSystems.get(PaymentSystem.StoreType.GOOGLE_PLAY));
        assertFalse(good.isConnected());
        assertFalse(registry.disconnect(PaymentSystem.StoreType.GOOGLE_PLAY));

        // a second system of a connected type stays pending
        assertTrue(registry.connect(PaymentSystem.StoreType.GOOGLE_PLAY));
        final TestSystem second = new TestSystem(PaymentSystem.StoreType.GOOGLE_PLAY);
        // The pending map is free for this type again, so the add succeeds, but connecting fails
        // because a GOOGLE_PLAY system is already connected.
        assertTrue(SystemRegistry.addSystem(second, registry.pendingSystems));
        assertFalse(registry.connect(PaymentSystem.StoreType.GOOGLE_PLAY));
        assertSame(second, registry.pendingSystems.get(PaymentSystem.StoreType.GOOGLE_PLAY));
    }

    @Test
    public void aPurchaseResultIsClaimedOnlyByItsOwnRequest()
    {
        final TestSystem system = new TestSystem(PaymentSystem.StoreType.GOOGLE_PLAY);
        // The system is started with a null argument before the product is registered.
        system.start(null);
        system.registerProduct("sku", "title", "text");
        final List<String> refunded = new ArrayList<>();
        final PaymentSystem.PurchaseListener listener = new PaymentSystem.PurchaseListener()
        {
            @Override public void onPurchased(final PaymentSystem store, final String sku) { }
            @Override public void onRefunded(final PaymentSystem store, final String sku) { refunded.add(sku); }
        };
        // A fully set-up activity to launch the purchase from.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // No purchase is outstanding yet, so request code 1024 is not claimed.
        assertFalse(system.onActivityResult(1024, Activity.RESULT_OK, null));
        assertTrue(system.purchase("sku", activity, listener));
        // While the purchase is outstanding, another request code (7) is not claimed, but 1024 is,
        // and the cancelled result reports "sku" as refunded. Repeating the same result is no
        // longer claimed, so a request is answered once. An unregistered sku cannot be bought.
        assertFalse(system.onActivityResult(7, Activity.RESULT_OK, null));
        assertTrue(system.onActivityResult(1024, Activity.RESULT_CANCELED, new Intent()));
        assertEquals(Arrays.asList("sku"), refunded);
        assertFalse(system.onActivityResult(1024, Activity.RESULT_CANCELED, new Intent()));
        assertFalse(system.purchase("unknown", activity, listener));
    }

    @Test
    public void tagsLockChoicesUntilTheirOfferIsOwnedAndThemesFollowOwnership()
    {
        final Context context = RuntimeEnvironment.getApplication();
        final ItemRegistry registry = ItemRegistry.INSTANCE;
        // One item, "pack", in the "themes" group, given three tags as key and value pairs.
        registry.addItem("pack", "Pack", "A pack", "themes", null, context);
        registry.addTag("pack", "theme_snow", "on");
        registry.addTag("pack", "theme_night", "on");
        registry.addTag("pack", "modelswap_toy_train", "Interactive Train");

        final List<String> locking = new ArrayList<>();
        // While "pack" is unowned, choosing a value one of its tags names returns false and lists
        // "pack" as locking it. A value no tag names returns true and leaves the list empty. No
        // theme is found for an unowned item.
        assertFalse(registry.collectTags("modelswap_toy_train", "Interactive Train", locking));
        assertEquals(Arrays.asList("pack"), locking);
        assertTrue(registry.collectTags("modelswap_toy_train", "Toy Train", locking));
        assertTrue(locking.isEmpty());
        assertNull(registry.findTheme("pack", "theme_snow"));

        // Once the item is owned, from the SERVER source, the locked choice passes even with no
        // list given.
        registry.getItem("pack").setOwned(true, Offer.Source.SERVER);
        assertTrue(registry.collectTags("modelswap_toy_train", "Interactive Train", null));
        assertEquals("theme_snow", registry.findTheme("pack", "theme_snow"));
        // A theme name no tag holds ("theme_dark") still yields "theme_night" rather than null.
        assertEquals("theme_night", registry.findTheme("pack", "theme_dark"));
    }
}
