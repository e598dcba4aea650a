/*
 * Tests the Upsell activity. A first start lists two items, and its buttons open the market and
 * finish the screen. A second unforced start soon after the first is cancelled, while the
 * key_upsell_force_launch extra lets it open anyway. Started intents and results are read back
 * through the shadow activity.
 */
package com.zalridex.activity.misc;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zalridex.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpsellTest
{
    @Test
    public void showsTheItemsAndOpensTheMarket()
    {
        final Upsell upsell = Robolectric.buildActivity(Upsell.class).setup().get();
        assertFalse(upsell.isFinishing());
        assertEquals(2, ((ListView) upsell.findViewById(ResourceIds.Id.upsell_scrollview)).getAdapter().getCount());

        upsell.onClick_MoreApps(null);
        final Intent moreApps = shadowOf(upsell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals("market", moreApps.getData().getScheme());

        // Continue opens this app's own market details page and then finishes the screen.
        upsell.onClick_Continue(null);
        assertEquals("market://details?id=com.zalridex.apps.christmas", shadowOf(upsell).getNextStartedActivity().getDataString());
        assertTrue(upsell.isFinishing());

        // The force extra lets a second start stay open so its cancel button can be tested.
        // Without the extra it would finish at once, as the next test shows.
        final Upsell again = Robolectric.buildActivity(Upsell.class, new Intent().putExtra("key_upsell_force_launch", true)).setup().get();
        again.onClick_Cancel(null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aSecondStartWithinFourHoursIsCancelledUnlessForced()
    {
        // This first start is needed so the next unforced start counts as a repeat and ends itself
        // with RESULT_CANCELED.
        Robolectric.buildActivity(Upsell.class).setup();

        final Upsell second = Robolectric.buildActivity(Upsell.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());

        final Upsell forced = Robolectric.buildActivity(Upsell.class,
                new Intent(RuntimeEnvironment.getApplication(), Upsell.class).putExtra("key_upsell_force_launch", true)).setup().get();
        assertFalse(forced.isFinishing());
    }
}
