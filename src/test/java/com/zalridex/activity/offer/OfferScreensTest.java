/*
 * Tests the offer list and detail screens against ItemRegistry and the AppStore.INSTANCE billing
 * object. Each test resets shared state and marks items bought in AppStore where needed. It then
 * connects the registry and opens a screen with an intent that OfferIntentBuilder builds from
 * offer ids. Results come back as an OfferResults list in the result intent, and the purchase
 * tests read its last entry. The buy path goes through an IntentSender request, and the test feeds
 * the answer back to onActivityResult.
 */
package com.zalridex.activity.offer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalridex.ResourceIds;
import com.zalridex.TestSupport;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.standin.AppStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferScreensTest
{
    /**
     * Offer ids used as keys in the launch intents, in ItemRegistry and in AppStore.
     */
    private static final String TRAIN = "offer_toy_train";
    private static final String TV = "offer_interactive_tv";

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
    }

    /**
     * Fills OfferIntentBuilder.ids in the given order and builds the intent for the chosen screen.
     * The order sets the rows in OfferList, so TRAIN then TV puts the train at row 0.
     */
    private static Intent intentFor(final Class<?> screen, final String... ids)
    {
        final OfferIntentBuilder builder = new OfferIntentBuilder();
        builder.ids.addAll(Arrays.asList(ids));
        return builder.buildIntent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void theListShowsEachOfferAndOnlyUnownedAvailableOnesOpen() throws Exception
    {
        // TV is marked bought before the registry connects, so it is already owned when the list
        // is built and its row is disabled.
        AppStore.INSTANCE.markBought(TV);
        TestSupport.connectRegistry();
        final OfferList list = Robolectric.buildActivity(OfferList.class, intentFor(OfferList.class, TRAIN, TV)).setup().get();

        final ListView rows = list.findViewById(ResourceIds.Id.lv_item_list);
        assertEquals(2, rows.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so the enabled state read here is
        // the one the adapter sets for each offer.
        final View train = rows.getAdapter().getView(0, null, rows);
        final View tv = rows.getAdapter().getView(1, null, rows);
        assertEquals("Toy Train", ((TextView) train.findViewById(ResourceIds.Id.tv_offer_title)).getText().toString());
        assertTrue(train.isEnabled());
        assertFalse(tv.isEnabled());

        // Clicking the enabled row starts OfferDetail for a result rather than a plain start.
        train.performClick();
        assertEquals(OfferDetail.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void oneOfferOpensItsDetailAtOnceAndPassesItsResultsOn()
    {
        // With a single id, the list opens OfferDetail at once and passes the same one-item id
        // list under EXTRA_IDS.
        final OfferList list = Robolectric.buildActivity(OfferList.class, intentFor(OfferList.class, TRAIN)).setup().get();
        final ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(OfferDetail.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(TRAIN), detail.intent.getStringArrayListExtra(OfferIntentBuilder.EXTRA_IDS));

        // A detail result holding code 3 makes the list finish and carry the same OfferResults
        // into its own result intent.
        shadowOf(list).receiveResult(detail.intent, Activity.RESULT_OK,
                OfferResults.toIntent(Arrays.asList(new OfferResults.OfferResult(3, TRAIN))));
        assertTrue(list.isFinishing());
        final List<OfferResults.OfferResult> results = OfferResults.fromIntent(shadowOf(list).getResultIntent());
        assertEquals(1, results.size());
        assertEquals(3, results.get(0).result);
        assertEquals(TRAIN, results.get(0).id);
    }

    /**
     * Returns the code of the last OfferResult in the activity's result intent. In the buy flow
     * that entry is 2 once the buy starts, then 1 for no payment or 3 for a paid buy. An empty
     * list would fail on index -1.
     */
    private static int lastResult(final Activity activity)
    {
        final List<OfferResults.OfferResult> results = OfferResults.fromIntent(shadowOf(activity).getResultIntent());
        return results.get(results.size() - 1).result;
    }

    /**
     * Opens OfferDetail for TRAIN with the registry connected and checks that the payment bar
     * shows the AppStore price. It then clicks the bar and answers the resulting IntentSender
     * request. payInTheStore decides whether AppStore marks TRAIN bought before the answer is
     * built.
     */
    private static OfferDetail buyThroughTheStore(final boolean payInTheStore) throws Exception
    {
        TestSupport.connectRegistry();
        final OfferDetail detail = Robolectric.buildActivity(OfferDetail.class, intentFor(OfferDetail.class, TRAIN)).setup().get();
        assertEquals("App store", ((TextView) detail.findViewById(ResourceIds.Id.payment_type)).getText().toString());
        assertEquals(AppStore.INSTANCE.getPrice(TRAIN), ((TextView) detail.findViewById(ResourceIds.Id.payment_price)).getText().toString());

        detail.findViewById(ResourceIds.Id.payment_bar).performClick();
        final ShadowActivity.IntentSenderRequest buy = shadowOf(detail).getLastIntentSenderRequest();
        assertEquals(2, lastResult(detail));
        if (payInTheStore) AppStore.INSTANCE.markBought(TRAIN);
        // onActivityResult is called directly with the request's own code so the detail matches
        // this answer to its buy request.
        detail.onActivityResult(buy.requestCode, Activity.RESULT_OK, AppStore.INSTANCE.answer(TRAIN));
        return detail;
    }

    @Test
    public void aBuyThatEndsWithoutPaymentLeavesTheOfferUnowned() throws Exception
    {
        final OfferDetail detail = buyThroughTheStore(false);
        // Without payment the result is 1, the offer stays inactive and the screen stays open for
        // another try.
        assertEquals(1, lastResult(detail));
        assertFalse(ItemRegistry.INSTANCE.isActive(TRAIN));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aPaidBuyOwnsTheOfferForGood() throws Exception
    {
        final OfferDetail detail = buyThroughTheStore(true);
        // A paid buy ends with result 3, activates the offer and finishes the screen.
        assertEquals(3, lastResult(detail));
        assertTrue(ItemRegistry.INSTANCE.isActive(TRAIN));
        assertTrue(detail.isFinishing());

        // a new offer object reads the kept ownership
        TestSupport.reset();
        // Importing settings.xml after the reset builds new items, so isOwned being true shows the
        // purchase outlived the reset.
        new com.zalridex.engine.SettingsImporter(detail).importSettings(detail, "settings.xml", false);
        assertTrue(ItemRegistry.INSTANCE.getItem(TRAIN).isOwned());
    }

    @Test
    public void anOwnedOfferShowsItsSummary() throws Exception
    {
        AppStore.INSTANCE.markBought(TRAIN);
        TestSupport.connectRegistry();
        // With the train already bought, the detail shows the "Owned" summary and hides the help
        // text.
        final OfferDetail detail = Robolectric.buildActivity(OfferDetail.class, intentFor(OfferDetail.class, TRAIN)).setup().get();
        assertEquals("Owned", ((TextView) detail.findViewById(ResourceIds.Id.tv_offer_desc)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(ResourceIds.Id.tv_na).getVisibility());
    }

    @Test
    public void withoutAStoreTheDetailShowsHelp()
    {
        // Items are imported from settings.xml but the registry is never connected, so the detail
        // has no store and shows its help panel.
        new com.zalridex.engine.SettingsImporter(RuntimeEnvironment.getApplication()).importSettings(RuntimeEnvironment.getApplication(), "settings.xml", false);
        final OfferDetail detail = Robolectric.buildActivity(OfferDetail.class, intentFor(OfferDetail.class, TRAIN)).setup().get();

        final TextView help = detail.findViewById(ResourceIds.Id.tv_na);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(help.getText().toString().startsWith("Check the network"));
        assertEquals(View.VISIBLE, detail.findViewById(ResourceIds.Id.help_intent_frame).getVisibility());

        final View buttons = detail.findViewById(ResourceIds.Id.help_intent_buttons);
        // More resources reveals the button row. Its buttons then open a help web page with
        // ACTION_VIEW and the wireless settings.
        detail.findViewById(ResourceIds.Id.help_intent_more_resources).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        detail.findViewById(ResourceIds.Id.intent_play_services).performClick();
        final Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://support.google.com/googleplay", link.getDataString());
        detail.findViewById(ResourceIds.Id.intent_settings_network).performClick();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(detail).getNextStartedActivity().getAction());
    }
}
