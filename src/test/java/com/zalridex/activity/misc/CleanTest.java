/*
 * Tests the Clean preview activity. Without this app's wallpaper it finishes at once. With the
 * wallpaper, horizontal drags move wallpaperOffset within 0 to 1, and touches fade the header and
 * footer bars. The drag helper feeds down, move and up events straight into onTouchEvent, and the
 * main looper is idled so the timed fades run. The settings and exit handlers are called directly
 * with a null view.
 */
package com.zalridex.activity.misc;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalridex.ResourceIds;
import com.zalridex.TestSupport;
import com.zalridex.apps.christmas.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanTest
{
    @Test
    public void finishesWhenTheWallpaperIsNotThisApps()
    {
        // Only create runs, with no wallpaper set, and the activity must already be finishing when
        // create returns.
        assertTrue(Robolectric.buildActivity(Clean.class).create().get().isFinishing());
    }

    /**
     * Sends one gesture at y 100: ACTION_DOWN at fromX, then ten evenly spaced ACTION_MOVE events
     * 10 ms apart, then ACTION_UP at toX 120 ms after the down. For example, 300 to 200 gives
     * moves at 290, 280 and so on down to 200.
     */
    private static void drag(final Clean clean, final float fromX, final float toX)
    {
        final long down = SystemClock.uptimeMillis();
        clean.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int step = 1; step <= 10; step++)
        {
            clean.onTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, 100, 0));
        }
        clean.onTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipesMoveTheWallpaperAndTouchesFadeTheBars() throws Exception
    {
        TestSupport.setWallpaper();
        final Clean clean = Robolectric.buildActivity(Clean.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final View header = clean.findViewById(ResourceIds.Id.intro_clean_header);
        final View footer = clean.findViewById(ResourceIds.Id.intro_clean_footer);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, footer.getVisibility());

        // The wallpaper span is taken as three content widths. A 100 px drag to the left should
        // therefore move the offset from its start of 0.5 up by 100/width.
        final float width = clean.findViewById(android.R.id.content).getWidth() * 3f;
        drag(clean, 300, 200);
        assertEquals(0.5f + 100 / width, clean.wallpaperOffset, 0.02f);
        // The zero-delta asserts after these repeated drags show the offset is clamped at exactly
        // 1, and later at exactly 0, rather than overshooting.
        drag(clean, 310, 0);
        drag(clean, 310, 0);
        drag(clean, 310, 0);
        assertEquals(1f, clean.wallpaperOffset, 0f);
        // Dragging right lowers the offset, and four drags bring it from 1 down to the clamped 0.
        drag(clean, 0, 310);
        drag(clean, 0, 310);
        drag(clean, 0, 310);
        drag(clean, 0, 310);
        assertEquals(0f, clean.wallpaperOffset, 0f);

        // the header fades out for good, the footer comes back after the touches stop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, footer.getVisibility());

        // Opening settings from the preview must start Main.Settings with the wallpaper
        // PREVIEW_MODE extra set to true.
        clean.onOpenSettings(null);
        final android.content.Intent settings = shadowOf(clean).getNextStartedActivity();
        assertEquals(Main.Settings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("android.service.wallpaper.PREVIEW_MODE", false));

        // Exiting the preview finishes the activity.
        clean.onExitPreview(null);
        assertTrue(clean.isFinishing());
    }
}
