/*
 * Runs one app component under Robolectric and reports on it. The class named by the start
 * property is loaded. A Service is only created. An Activity is created and, if it has not
 * finished, driven through start, post-create, resume and visible, then idled so queued and worker
 * tasks can run. Its visible texts are printed, and its decor view is drawn into a 1080x1920
 * bitmap and saved as a PNG.
 */
package com.zalridex;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the launcher, or the registered screen or service
 * named by -Dstart=class. A screen's texts are printed and the screen is saved as
 * target/&lt;class&gt;.png; a screen that finishes in onCreate goes no further, as on Android.
 * Run with: mvn -q test -Dtest=AppStart [-Dstart=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        final String name = System.getProperty("start", "com.zalridex.activity.main.DefaultLauncher");
        // Class.forName throws for an unknown name, which fails the test.
        final Class<?> type = Class.forName(name);
        if (Service.class.isAssignableFrom(type))
        {
            final Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            System.out.println("Started service " + service.getClass().getName());
            return;
        }

        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class)).create();
        // Checked right after create, because a screen that finishes there would not be started or
        // resumed on a device either.
        if (controller.get().isFinishing())
        {
            System.out.println("Screen " + name + " (finished)");
            return;
        }
        final Activity activity = controller.start().postCreate(null).resume().visible().get();
        // Two seconds of main-looper time lets delayed posts run, and settle then gives worker
        // threads real time to post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.settle();
        System.out.println("Screen " + name + (activity.isFinishing() ? " (finished)" : ""));
        final View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The decor view is measured and laid out at exactly 1080x1920, so its drawing fills the
        // bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target relative to the working directory, replacing any file of the same
        // name.
        final File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(final View view)
    {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
