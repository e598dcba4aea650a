/*
 * Drives the LicenseRefresh screen under Robolectric and checks that repeating the licence check
 * ends in the same state as the first one. After a reset and a granted permission, the test waits
 * for the first check to finish and reads the status text. It then clicks retry, reads the
 * in-progress text and waits again.
 */
package com.zalridex.activity.license;

import android.widget.TextView;

import com.zalridex.ResourceIds;
import com.zalridex.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseRefreshTest
{
    @Test
    public void theCheckRunsAndShowsNotLicensedEachTime() throws Exception
    {
        TestSupport.reset();
        // the licence system is created only with the (encoded) licence permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("Y29tLmFuZHJvaWQudmVuZGluZy5DSEVDS19MSUNFTlNF");
        final LicenseRefresh screen = Robolectric.buildActivity(LicenseRefresh.class).setup().get();
        final TextView status = screen.findViewById(ResourceIds.Id.license_status);
        // The retry button's enabled state is what waitFor is given as the sign that a check has
        // ended.
        TestSupport.waitFor(() -> screen.findViewById(ResourceIds.Id.license_retry).isEnabled());
        assertEquals("Not licensed", status.getText().toString());

        screen.findViewById(ResourceIds.Id.license_retry).performClick();
        // This is read right after the click and before any waiting, so the in-progress text set
        // by the click itself is still showing.
        assertEquals("Checking the licence…", status.getText().toString());
        TestSupport.waitFor(() -> screen.findViewById(ResourceIds.Id.license_retry).isEnabled());
        assertEquals("Not licensed", status.getText().toString());
    }
}
