/*
 * Checks views that draw a foreground drawable and two click-related widgets. Each ForegroundHost
 * view must size a foreground swapped in after layout to its own bounds. It must get a foreground
 * when made clickable and, once that is removed, keep drawing its content. TextViewLink is enabled
 * only when its layout gives it a click handler. FloatingActionButtonFrame passes its click
 * listener to its button.
 */
package com.zalridex.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalridex.view.layout.ForegroundLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForegroundViewsTest
{
    /**
     * A set-up activity used only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures exactly 100x50, lays out at the origin and draws onto a bitmap of the same size, so
     * layout and draw both run.
     */
    private static void layOutAndDraw(final View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 50);
        view.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aForegroundSetAfterLayoutIsPlacedAndTheContentStaysDrawnWithoutOne()
    {
        // The same checks run on all three ForegroundHost classes.
        final View[] views = { new ForegroundTextView(activity), new ForegroundImageView(activity), new ForegroundLinearLayout(activity) };
        for (final View view : views)
        {
            ((ForegroundHelper.ForegroundHost) view).setCurrentForeground(new ColorDrawable(Color.BLUE));
            layOutAndDraw(view);
            final ColorDrawable foreground = new ColorDrawable(Color.RED);
            ((ForegroundHelper.ForegroundHost) view).setCurrentForeground(foreground);
            layOutAndDraw(view);
            // The replacement is expected to get the full 100x50 bounds on the next draw.
            assertEquals(view.getClass().getName(), new Rect(0, 0, 100, 50), foreground.getBounds());
            ((ForegroundHelper.ForegroundHost) view).setCurrentForeground(null);

            // the theme's foreground comes with clickability and goes without it
            view.setClickable(true);
            // Becoming clickable gives the view a foreground even though it was set to null just
            // before.
            assertNotNull(((ForegroundHelper.ForegroundHost) view).getCurrentForeground());
            view.setClickable(false);
            // With the foreground gone again, only the layout reports willNotDraw; the text and
            // image views still draw their content.
            assertEquals(view.getClass().getName(), view instanceof ForegroundLinearLayout, view.willNotDraw());
        }
    }

    @Test
    public void aLinkWithAClickHandlerFromItsLayoutIsEnabled()
    {
        // An android:onClick value in the attributes makes the link enabled; built without
        // attributes it is disabled.
        final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.onClick, "onLink").build();
        assertTrue(new TextViewLink(activity, attrs).isEnabled());
        assertFalse(new TextViewLink(activity).isEnabled());
    }

    @Test
    public void theButtonFrameHandsItsClickListenerToItsButton()
    {
        final FloatingActionButtonFrame frame = new FloatingActionButtonFrame(activity);
        final FloatingActionButton button = new FloatingActionButton(activity);
        frame.addView(button);
        final boolean[] clicked = { false };
        // The listener is set on the frame, yet a click on the button must reach it.
        frame.setOnClickListener(view -> clicked[0] = true);
        button.performClick();
        assertTrue(clicked[0]);
    }
}
