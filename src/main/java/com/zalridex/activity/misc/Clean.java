package com.zalridex.activity.misc;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.zalridex.ResourceIds;
import com.zalridex.activity.ActivityHelpers;
import com.zalridex.view.ViewAnimations;
import com.zalridex.wallpaper.WallpaperIntents;

/**
 * Simple wallpaper preview activity: horizontal swipes scroll the live wallpaper through
 * WallpaperManager offsets, and touches briefly fade out the header and footer, which
 * fade back in after a short delay.
 */

@SuppressWarnings("PackageVisibleField")
public class Clean extends Activity implements ActivityHelpers.ActivityContracts.ActivityCallbacks
{
    private final static Interpolator interpolator = ViewAnimations.fastOutSlowIn;

    /**
     * Animates the visibility change with the default duration of 500 ms.
     */
    protected static void animateVisibility(View view, int visibility)
    {
        animateVisibilityDuration(view, visibility, 500L);
    }

    protected static void animateVisibilityDuration(View view, int visibility, long duration)
    {
        if (view == null) return;

        // Only views that implement VisibilityListener are faded. Any other view switches
        // visibility at once, with no animation.
        if (view instanceof ViewAnimations.AnimationCallbacks.VisibilityListener)
        {
            // Every setting is assigned before animating, so each call gets alpha-only fading, no
            // start delay and the given duration.
            ViewAnimations.VisibilityAnimator animator = ViewAnimations.VisibilityAnimator.getInstance();
            animator.withInterpolator(interpolator);
            animator.withStartDelay(0L);
            animator.withDuration(duration);
            animator.animateAlpha = true;
            animator.animateScale = false;
            animator.animateVisibility(view, visibility);
        }
        else
        {
            view.setVisibility(visibility);
        }
    }

// AppCompat delegate providing toolbar support for this plain Activity
    private AppCompatDelegate delegate = null;

    private GestureDetector gestureDetector = null;

// the value we send back to the system via WallpaperManager
    float wallpaperOffset = 0.5f;

// when we last processed a touch
    private long lastTouchTime = 0L;

// when the header and footer were last faded out
    long lastHintTime = 0L;

// whether restoreRunnable should also fade the header back in
    boolean pendingHeaderRestore = false;

// simple references to controls we care about
    View header = null;
    View footer = null;

// Handler for the delayed header/footer runnables
    Handler handler = null;

    /**
     * Fades the footer back in, and the header as well when that is pending.
     */
    final Runnable restoreRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            animateVisibility(footer, View.VISIBLE);

            // pendingHeaderRestore is set only in onResume, so only the first run after a resume
            // brings the header back. After later touches the header stays hidden and only the
            // footer returns.
            if (pendingHeaderRestore)
            {
                animateVisibility(header, View.VISIBLE);
                pendingHeaderRestore = false;
            }
        }
    };

    /**
     * Runs for each handled touch: fades the header and footer out and schedules them to return.
     */
    private final Runnable touchRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Cancelling the pending restore first means a stream of touches keeps pushing it
            // back. The footer returns 1.5 s after the last handled touch.
            handler.removeCallbacks(restoreRunnable);

// fade out at most once every half second

            long now = SystemClock.uptimeMillis();
            // A touch closer than 500 ms to the last fade does not fade again; it only reschedules
            // the restore below.
            if ((now - lastHintTime) > 500L)
            {
                lastHintTime = now;

                // The header fades over 2 s, longer than the 1.5 s restore delay. A pending header
                // restore can therefore start while the header is still fading out.
                animateVisibilityDuration(header, View.INVISIBLE, 2L * DateUtils.SECOND_IN_MILLIS);
                animateVisibility(footer, View.INVISIBLE);
            }

            handler.postDelayed(restoreRunnable, 1500L);
        }
    };

    /**
     * Created on first use, so any lifecycle or content method may be the first caller. The null
     * argument passes no callback.
     */
    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    @Override
    public final boolean needsSetup()
    {
        return false;
    }

    @Override
    public final boolean handleRestore(Bundle savedInstanceState)
    {
        // Returns false before the handler, layout or gesture detector are created.
        if (!WallpaperIntents.isLiveWallpaperSet(this)) return false;

        handler = new Handler();

        setContentView(ResourceIds.Layout.intro_clean);
        header = ActivityHelpers.ViewFinder.findView(this, View.class, ResourceIds.Id.intro_clean_header);
        footer = ActivityHelpers.ViewFinder.findView(this, View.class, ResourceIds.Id.intro_clean_footer);
        Toolbar toolbar = ActivityHelpers.ViewFinder.findView(this, Toolbar.class, ResourceIds.Id.design_toolbar);

        // The toolbar is optional. Without it, no support action bar is set.
        if (toolbar != null)
        {
            getDelegate().setSupportActionBar(toolbar);
        }

        gestureDetector = new GestureDetector(this, new OffsetScrollListener());

        return true;
    }

    @Override
    public void addContentView(View content, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(content, params);
    }

    /**
     * @return the window token of the content view, or null when there is no content view
     */
    protected final IBinder findContentWindowToken()
    {
        // The token is null until the content view is attached to a window, so callers must check
        // it.
        View view = findViewById(android.R.id.content);
        return  (view != null) ? view.getWindowToken() : null;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        getDelegate().onConfigurationChanged(config);
    }

    @Override
    final protected void onCreate(Bundle savedInstanceState)
    {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // initActivity runs only after super.onCreate has completed.
        ActivityHelpers.ActivityBootstrap.initActivity(this, savedInstanceState);
    }

    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public void onExitPreview(View ignored)
    {
        onBackPressed();
    }

    public void onOpenSettings(View ignored)
    {
        Intent intent = WallpaperIntents.wallpaperSettingsIntent(this);
        if (intent != null)
        {
            // Settings are opened with the preview-mode extra set. Nothing happens when no
            // settings intent is returned.
            intent.putExtra("android.service.wallpaper.PREVIEW_MODE", true);
            WallpaperIntents.tryStart(this, intent);
        }
    }

    @Override
    protected void onPause()
    {
// reset the wallpaper offsets set while scrolling
    IBinder token = findContentWindowToken();

        // Offsets can only be cleared with a window token. When the content view is detached,
        // clearing is skipped.
        if (token != null)
        {
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            if (wpm != null) wpm.clearWallpaperOffsets(token);
        }

        // Both runnables are cancelled so no fade runs while paused. onResume schedules the
        // restore again.
        handler.removeCallbacks(restoreRunnable);
        handler.removeCallbacks(touchRunnable);

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!WallpaperIntents.isLiveWallpaperSet(this)) onExitPreview(null);

        // Each resume schedules one restore 500 ms later that brings back the header as well as
        // the footer.
        pendingHeaderRestore = true;
        handler.postDelayed(restoreRunnable, 500L);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only events the detector consumes trigger the hint. Throttled events are still reported
        // as handled.
        if (gestureDetector.onTouchEvent(event))
        {
            long now = SystemClock.uptimeMillis();
            // At most one hint is posted every 100 ms. Removing before posting keeps at most one
            // touchRunnable pending.
            if ((now - lastTouchTime) > 100L)
            {
                lastTouchTime = now;

                handler.removeCallbacks(touchRunnable);
                handler.post(touchRunnable);
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Every setContentView variant, like addContentView, is routed to the delegate instead of
     * Activity.
     */
    @Override
    public void setContentView(int resId)
    {
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View content)
    {
        getDelegate().setContentView(content);
    }

    @Override
    public void setContentView(View content, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(content, params);
    }

    /**
     * Gesture listener that turns horizontal scroll distances into wallpaper offsets
     * and passes them to WallpaperManager.setWallpaperOffsets(...).
     */
    @SuppressWarnings("InnerClassTooDeeplyNested")
    final class OffsetScrollListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true makes onTouchEvent treat each down as handled, so a plain touch also
         * triggers the hint.
         */
        public final boolean onDown(MotionEvent ignored)
        {
            return true;
        }

        /**
         * distanceX is the change since the previous scroll call, positive when the finger moves
         * left. With a 1080-pixel content view the width is 3240, so a 1080-pixel leftward drag
         * moves the offset from 0.5 to about 0.83. The result is clamped to 0..1.
         */
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
// three content widths of scrolling cover the whole offset range
            View view = findViewById(android.R.id.content);
            float width = ((view != null) ? view.getWidth() : 0) * 3f;
            // A zero width (no content view, or not laid out yet) leaves the offset unchanged,
            // though it is still sent below.
            if (width > 0)
            {
                wallpaperOffset += (distanceX / width);
                wallpaperOffset = Math.max(wallpaperOffset, 0.0f);
                wallpaperOffset = Math.min(wallpaperOffset, 1.0f);
            }

            IBinder contentToken = findContentWindowToken();
            if (contentToken != null)
            {
                WallpaperManager wpm = WallpaperManager.getInstance(Clean.this);
                // The vertical offset is fixed at the centre, 0.5.
                if (wpm != null) wpm.setWallpaperOffsets(contentToken, wallpaperOffset, 0.5f);
            }

            return true;
        }
    }
}
