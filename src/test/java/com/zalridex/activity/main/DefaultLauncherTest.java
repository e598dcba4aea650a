/*
 * Checks the DefaultLauncher intro screen with and without this app's wallpaper set, and with and
 * without a resolvable dream-settings activity. It also covers a repeated start and a start from
 * the notification. Each test resets shared state and builds the activity through the start
 * helper. It then inspects card visibility, the intents that button clicks start, the posted
 * notifications and the ItemRegistry singleton. Tests that need the wallpaper call
 * TestSupport.setWallpaper before starting, because the cards are chosen when the activity starts.
 */
package com.zalridex.activity.main;

import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalridex.ResourceIds;
import com.zalridex.TestSupport;
import com.zalridex.activity.misc.Clean;
import com.zalridex.apps.christmas.ChristmasService;
import com.zalridex.apps.christmas.Main;
import com.zalridex.billing.ItemRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultLauncherTest
{
    /**
     * The Robolectric application context. It builds the expected wallpaper component, registers a
     * resolvable intent with the shadow package manager and reaches the notification service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        // Runs before each test, so each test starts from the state TestSupport.reset sets up,
        // whatever earlier tests left in singletons such as ItemRegistry.INSTANCE.
        TestSupport.reset();
    }

    /**
     * setup drives the activity through create, start, resume and visible. The main looper is then
     * advanced so work the activity posted has run before the test reads any views.
     */
    private DefaultLauncher start(final Intent intent)
    {
        final ActivityController<DefaultLauncher> controller = Robolectric.buildActivity(DefaultLauncher.class, intent).setup();
        // Tasks posted with a delay of up to one second would otherwise still be pending when the
        // cards are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with that id. A missing id gives a null
     * view and a NullPointerException.
     */
    private static int visibility(final DefaultLauncher launcher, final int id)
    {
        return launcher.findViewById(id).getVisibility();
    }

    @Test
    public void withoutTheWallpaperOffersToSetIt() throws Exception
    {
        final DefaultLauncher launcher = start(null);

        // With no wallpaper set, both continue controls show and the preview and settings cards
        // stay hidden.
        assertEquals(View.VISIBLE, visibility(launcher, ResourceIds.Id.intro_card_continue));
        assertEquals(View.VISIBLE, visibility(launcher, ResourceIds.Id.intro_fab_continue));
        assertEquals(View.GONE, visibility(launcher, ResourceIds.Id.intro_card_preview));
        assertEquals(View.GONE, visibility(launcher, ResourceIds.Id.intro_card_settings));

        // The continue button must open the system live-wallpaper chooser with this app's
        // ChristmasService preselected as the component.
        launcher.findViewById(ResourceIds.Id.intro_card_continue_button).performClick();
        final Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(app, ChristmasService.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        final String version = ((TextView) launcher.findViewById(ResourceIds.Id.intro_version)).getText().toString();
        // Only the prefix is checked, so whatever follows "Version 1.0 " may vary.
        assertTrue(version, version.startsWith("Version 1.0 "));

        // a fresh start imports the settings file and refreshes the offers behind a progress bar
        assertTrue(ItemRegistry.INSTANCE.items.containsKey("offer_toy_train"));
        // The progress bar ends INVISIBLE, not GONE, once the offer refresh finishes. waitFor is
        // given that end condition.
        TestSupport.waitFor(() -> visibility(launcher, ResourceIds.Id.intro_progress) == View.INVISIBLE);
    }

    @Test
    public void withTheWallpaperSetOpensPreviewSettingsDaydreamAndMoreApps() throws Exception
    {
        // The wallpaper is set before the start, so the preview and settings cards are chosen
        // instead of the continue card.
        TestSupport.setWallpaper();
        final ActivityInfo dreams = new ActivityInfo();
        dreams.packageName = "com.android.settings";
        dreams.name = "DreamSettings";
        final ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = dreams;
        // Registering a ResolveInfo makes the dream-settings intent resolvable in the shadow
        // package manager, and that is what shows the daydream card.
        // withoutDreamSettingsTheDaydreamCardStaysHidden covers the opposite case.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_DREAM_SETTINGS), resolved);

        final DefaultLauncher launcher = start(null);
        assertEquals(View.GONE, visibility(launcher, ResourceIds.Id.intro_card_continue));
        assertEquals(View.VISIBLE, visibility(launcher, ResourceIds.Id.intro_card_preview));
        assertEquals(View.VISIBLE, visibility(launcher, ResourceIds.Id.intro_card_settings));
        assertEquals(View.VISIBLE, visibility(launcher, ResourceIds.Id.intro_card_daydream));

        // getNextStartedActivity consumes started intents in order, so each click must stay paired
        // with the read that follows it.
        launcher.findViewById(ResourceIds.Id.intro_card_preview_button).performClick();
        assertEquals(Clean.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(ResourceIds.Id.intro_card_settings_button).performClick();
        assertEquals(Main.Settings.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(ResourceIds.Id.intro_card_daydream_button).performClick();
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        // The more-apps button must open a market-scheme URI with ACTION_VIEW.
        launcher.findViewById(ResourceIds.Id.intro_card_more_button).performClick();
        final Intent market = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }

    @Test
    public void withoutDreamSettingsTheDaydreamCardStaysHidden() throws Exception
    {
        TestSupport.setWallpaper();
        // No ResolveInfo is registered here, so the dream-settings intent resolves to nothing and
        // the card stays GONE.
        assertEquals(View.GONE, visibility(start(null), ResourceIds.Id.intro_card_daydream));
    }

    @Test
    public void postsWhatsNewOnce() throws Exception
    {
        TestSupport.setWallpaper();
        // Two starts with the wallpaper set must still leave exactly one notification, so the
        // what's-new notice is posted on the first start only.
        start(null);
        start(null);
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aLaunchFromTheNotificationForwardsToTheSettings()
    {
        // The boolean extra marks a launch from the notification. The launcher must pass it on to
        // Main.Settings, finish itself and leave ItemRegistry.INSTANCE not ready.
        final Intent intent = new Intent(app, DefaultLauncher.class).putExtra("com.zalridex.intent.extra.LAUNCH_FROM_NOTIFY", true);
        final DefaultLauncher launcher = start(intent);

        final Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Main.Settings.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.zalridex.intent.extra.LAUNCH_FROM_NOTIFY", false));
        assertTrue(launcher.isFinishing());
        assertFalse(ItemRegistry.INSTANCE.isReady());
    }
}
