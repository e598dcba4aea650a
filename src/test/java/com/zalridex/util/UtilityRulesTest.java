/*
 * Covers three utilities. PrimitiveBundle copies a subclass's fields to and from a Bundle.
 * PagingDetector turns a slow drag into scroll progress. BitmapLoader.rescale gives fit and fill
 * sizes for a target of another shape.
 */
package com.zalridex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityRulesTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fields to round-trip, beside a static constant that Write and Read must cope with.
     */
    public static final class Note extends PrimitiveBundle
    {
        public static final String KIND = "note";
        public String text = "";
        public int count = 0;
    }

    @Test
    public void fieldsRoundTripThroughABundleBesideAConstant()
    {
        final Note written = new Note();
        written.text = "Noel";
        written.count = 3;
        final Bundle bundle = new Bundle();
        // Write and Read each report success with true.
        assertTrue(written.Write(bundle));

        final Note read = new Note();
        assertTrue(read.Read(bundle));
        assertEquals("Noel", read.text);
        assertEquals(3, read.count);
    }

    @Test
    public void aSlowDragScrollsByAllItMoved()
    {
        // A one-element array so the anonymous detector can record the last scroll position.
        final double[] progress = { 0 };
        // The detector is built with 3 and records each onScroll position.
        final TouchGestures.PagingDetector detector = new TouchGestures.PagingDetector(context, 3)
        {
            @Override protected void onTap(final float x, final float y, final long time) { }
            @Override protected void onDoubleTap() { }
            @Override protected void onPageEnd() { }
            @Override protected void onScroll(final double position) { progress[0] = position; }
        };
        final double start = progress[0];
        // Touch down at x=10, then jump to x=50, 40 px away, to get past the touch slop.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // past the touch slop, then half a pixel at a time
        float x = 50;
        detector.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        // A hundred moves of 0.5 px add 50 px, for 90 px in all from the touch down. The check
        // expects all 90 px back, within 1 px, so neither the slop distance nor the half-pixel
        // steps may be dropped. Progress falls as the finger moves right, and scaling by twice the
        // screen width converts it back to pixels.
        for (int sample = 1; sample <= 100; sample++)
        {
            x += 0.5f;
            detector.onTouchEvent(MotionEvent.obtain(0, 10 + sample, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        final double range = 2.0 * context.getResources().getDisplayMetrics().widthPixels;
        assertEquals(90.0, (start - progress[0]) * range, 1.0);
    }

    @Test
    public void fitStaysInsideAndFillCoversATargetOfAnotherShape()
    {
        // The URI points nowhere; only rescale is used.
        final BitmapLoader loader = new BitmapLoader(context, Uri.parse("content://com.zalridex.test.none/image"));
        final Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

        // A 200x100 image into 400x50. Fit uses the smaller scale, min(2, 0.5) = 0.5, giving
        // 100x50. Fill uses the larger, 2, giving 400x200.
        final Bitmap fit = loader.rescale(image, null, 400, 50, BitmapLoader.ResizeMode.RESIZE_FIT);
        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        final Bitmap fill = loader.rescale(image, null, 400, 50, BitmapLoader.ResizeMode.RESIZE_FILL);
        assertEquals(400, fill.getWidth());
        assertEquals(200, fill.getHeight());
    }
}
