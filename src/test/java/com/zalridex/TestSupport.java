package com.zalridex;

import android.os.Looper;

import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.standin.AppStore;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the registry's worker and resets the process-wide state between tests. */
public final class TestSupport
{
    /** Runs the main looper until the condition holds, while the worker threads do their part. */
    public static void waitFor(final Callable<Boolean> condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets queued work on the main looper and the workers run for a while. */
    public static void settle() throws Exception
    {
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Makes this app's live wallpaper the current one. */
    public static void setWallpaper() throws Exception
    {
        final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        android.app.WallpaperManager.getInstance(app).setWallpaperComponent(
                new android.content.ComponentName(app, com.zalridex.apps.christmas.ChristmasService.class));
    }

    /** Registers the settings file's offers and connects the registry to the stores. */
    public static ItemRegistry connectRegistry() throws Exception
    {
        final android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        new com.zalridex.engine.SettingsImporter(app).importSettings(app, "settings.xml", false);
        final ItemRegistry registry = ItemRegistry.INSTANCE;
        registry.acquire(app);
        final boolean[] done = { false };
        registry.refresh(new ItemRegistry.Loader()
        {
            @Override
            public void onComplete()
            {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return registry;
    }

    public static void reset() throws Exception
    {
        final ItemRegistry registry = ItemRegistry.INSTANCE;
        while (registry.isReady()) registry.release();
        final Field refCount = ItemRegistry.class.getDeclaredField("refCount");
        refCount.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicInteger) refCount.get(registry)).set(0);
        registry.items.clear();
        final Field tagLists = ItemRegistry.class.getDeclaredField("tagLists");
        tagLists.setAccessible(true);
        ((Map<?, ?>) tagLists.get(registry)).clear();
        AppStore.INSTANCE.clear();
    }
}
