/*
 * Runs the wallpaper, the daydream and the daydream settings under Robolectric. Creating the
 * wallpaper service rewrites old preference keys to new ones before any engine exists. Its engine
 * builds a CameraRenderer when a surface is created and forwards size, visibility, touches and
 * offsets to it. The daydream puts an OpenGLTextureView into its window, whose controller makes
 * and releases the renderer with the texture's surface.
 */
package com.zalridex.wallpaper;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;
import com.zalridex.apps.christmas.ChristmasService;
import com.zalridex.apps.christmas.Main;
import com.zalridex.opengl.CameraRenderer;
import com.zalridex.opengl.OpenGLTextureView;
import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.service.daydream.DaydreamService;
import com.zalridex.settings.daydream.DaydreamSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServicesTest
{
    @Test
    public void theWallpaperMovesOldKeysAndDrivesItsRenderer()
    {
        // The old keys are written before the service exists, so its creation has them to move.
        final SharedPreferences preferences = PreferencesFactory.getDefaultPreferences(RuntimeEnvironment.getApplication());
        preferences.edit()
                .putString("texturefont_left_stocking", "Noel")
                .putBoolean("modeltoggle_train", true)
                .putString("texturegroup_ornaments", "Gold Ornament")
                .putString("modelswap_mug", "None")
                .commit();

        // setupService runs onCreate, which is where the keys are expected to be moved.
        final ChristmasService service = Robolectric.setupService(ChristmasService.class);

        // A key may be renamed with its value kept ("Noel"), turned from a toggle into a choice
        // (true becomes "Interactive Train"), or spread over four slots with a shortened value
        // ("Gold Ornament" becomes "Gold"). Each old key is removed.
        assertEquals("Noel", preferences.getString("texturefont_stocking_#1", null));
        assertEquals("Interactive Train", preferences.getString("modelswap_toy_train", null));
        for (int slot = 1; slot <= 4; slot++)
        {
            assertEquals("Gold", preferences.getString("texturegroup_tree_ornament_#" + slot, null));
        }
        assertFalse(preferences.contains("texturefont_left_stocking"));
        assertFalse(preferences.contains("modeltoggle_train"));
        assertFalse(preferences.contains("texturegroup_ornaments"));
        // a value that no rule maps moves to the new key unchanged
        assertEquals("None", preferences.getString("modelswap_table_object", null));
        assertFalse(preferences.contains("modelswap_mug"));

        // The renderer is created on surface creation and reads the scene and settings file names.
        final BaseWallpaperService.RendererEngine engine = (BaseWallpaperService.RendererEngine) service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        final CameraRenderer renderer = engine.renderer;
        assertEquals("christmas.scene", renderer.sceneFile);
        assertEquals("settings.xml", renderer.settingsFile);
        // The width and height given here are passed on to the renderer as its surface size.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 1, 720, 1280);
        assertEquals(720, renderer.surfaceWidth);
        assertEquals(1280, renderer.surfaceHeight);
        // Visibility switches the renderer on and off, and a touch is queued in its touches list.
        engine.onVisibilityChanged(true);
        assertTrue(renderer.active);
        final long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(1, renderer.touches.size());
        // The x offset 0.75 becomes the renderer's zoom.
        engine.onOffsetsChanged(0.75f, 0.5f, 0.25f, 0f, 0, 0);
        assertEquals(0.75f, renderer.zoom, 0f);
        engine.onVisibilityChanged(false);
        assertFalse(renderer.active);
        // Destroying the surface releases the renderer and the engine drops its reference.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertTrue(renderer.released);
        assertNull(engine.renderer);
    }

    @Test
    public void theDaydreamShowsTheSceneAndItsSurfaceMakesTheRenderer()
    {
        // Only create() runs, so the dream has no window until one is supplied below.
        final DaydreamService dream = Robolectric.buildService(DaydreamService.class).create().get();
        // the system's part: the dream's window, added to the window manager
        final PhoneWindow window = new PhoneWindow(dream);
        window.setWindowManager(dream.getSystemService(WindowManager.class), null, "dream");
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        // DreamService keeps its window in mWindow, so getWindow() returns this one once the field
        // is set.
        ReflectionHelpers.setField(dream, "mWindow", window);
        dream.onAttachedToWindow();

        // The dream's content view is expected to be an OpenGLTextureView whose controller names
        // the scene and settings files.
        final ViewGroup content = dream.getWindow().getDecorView().findViewById(android.R.id.content);
        final View view = content.getChildAt(0);
        assertTrue(view instanceof OpenGLTextureView);
        final Object controller = ReflectionHelpers.getField(view, "controller");
        assertEquals("christmas.scene", ReflectionHelpers.getField(controller, "sceneFile"));
        assertEquals("settings.xml", ReflectionHelpers.getField(controller, "settingsFile"));

        final OpenGLTextureView texture = (OpenGLTextureView) view;
        final SurfaceTexture surface = new SurfaceTexture(0);
        // A texture becoming available makes the renderer with that surface and size; destroying
        // it releases the renderer and clears the controller's field.
        texture.onSurfaceTextureAvailable(surface, 640, 480);
        final CameraRenderer renderer = ReflectionHelpers.getField(controller, "renderer");
        assertNotNull(renderer);
        assertEquals(surface, renderer.surface);
        assertEquals(640, renderer.surfaceWidth);
        texture.onSurfaceTextureDestroyed(surface);
        assertTrue(renderer.released);
        assertNull(ReflectionHelpers.getField(controller, "renderer"));
    }

    @Test
    public void theDaydreamSettingsOpenTheWallpaperSettings()
    {
        final DaydreamSettings settings = Robolectric.buildActivity(DaydreamSettings.class).setup().get();
        // performClick takes the preference screen and is reached by reflection; clicking this
        // entry must start Main.Settings.
        final Preference entry = settings.findPreference("dream_wallpaper_settings");
        ReflectionHelpers.callInstanceMethod(entry, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        assertEquals(Main.Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
