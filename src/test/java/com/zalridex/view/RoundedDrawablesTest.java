/*
 * Draws rounded drawables into 100x100 bitmaps and checks two things. A bitmap given after the
 * bounds is scaled to cover them, with the stroke drawn over its edge. Clearing the bitmap of a
 * gradient drawable leaves nothing drawn.
 */
package com.zalridex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedDrawablesTest
{
    /**
     * A 100x100 bitmap filled with one colour.
     */
    private static Bitmap solid(final int color)
    {
        final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Renders the drawable into a fresh transparent 100x100 bitmap.
     */
    private static Bitmap draw(final BaseRoundedBitmapDrawable drawable)
    {
        final Bitmap target = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(target));
        return target;
    }

    @Test
    public void aBitmapSetAfterTheBoundsCoversThemInsideItsStroke()
    {
        final BaseRoundedBitmapDrawable drawable = new BaseRoundedBitmapDrawable(true, true, 4f, Color.RED, 1f, 0, 0);
        // The bounds are set before the bitmap, so the matrix must be computed when the bitmap
        // arrives. Covering 200x100 with a 100x100 image takes scale 2, giving 200x200, centred by
        // shifting up 50: (0, -50, 200, 150).
        drawable.setBounds(0, 0, 200, 100);
        drawable.setBitmap(solid(Color.BLUE));
        final RectF mapped = new RectF(0, 0, 100, 100);
        drawable.matrix.mapRect(mapped);
        assertEquals(new RectF(0, -50, 200, 150), mapped);

        drawable.setBounds(0, 0, 100, 100);
        // Back at 100x100 bounds, a pixel near the left edge must be mostly red, so the red stroke
        // is drawn over the blue image.
        final int edge = draw(drawable).getPixel(1, 50);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > Color.blue(edge));
    }

    @Test
    public void aClearedBitmapLeavesNoGradientBehind()
    {
        // With a bitmap set, the centre pixel is fully opaque; after setBitmap(null) it is fully
        // transparent, so the white-to-black gradient is not drawn either.
        final RoundedGradientDrawable drawable = new RoundedGradientDrawable(true, false, 0f, 0, 0f, Color.WHITE, Color.BLACK, 0, 0);
        drawable.setBounds(0, 0, 100, 100);
        drawable.setBitmap(solid(Color.BLUE));
        assertEquals(255, Color.alpha(draw(drawable).getPixel(50, 50)));

        drawable.setBitmap(null);
        assertEquals(0, Color.alpha(draw(drawable).getPixel(50, 50)));
    }
}
