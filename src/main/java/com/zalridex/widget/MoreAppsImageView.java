/*
 * Rotates through a fixed list of sibling package names, minus the running app's own, showing each
 * one's bundled image and opening its store page on click. Rotation runs only while the
 * visibility, window focus and attachment flags are all 1. Each change to a flag goes through
 * updateState, which either cancels rotateTask and drops the click handler, or fills otherApps
 * once and reposts rotateTask. rotateTask picks a package from the 3500 ms slots elapsed since a
 * class-wide base time, starts the image load and reposts itself near the next slot boundary.
 */
package com.zalridex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.a.a.c.b_2;
import com.a.a.c.d.a.l;
import com.a.a.c.d.e.i;
import com.a.a.c_2;
import com.a.a.g.e;
import com.a.a.i.h;
import com.a.a.i_2;
import com.zalridex.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsImageView extends ForegroundImageView {
    private static final long CYCLE_LENGTH = 3500;

    /**
     * Set once when the class loads, so every instance counts slots from the same origin and
     * instances with the same otherApps show the same package at once.
     */
    static final long baseTime = getTimeSlot();

    private static final String[] appPackages = {"com.zalridex.apps.beach",
                                                 "com.zalridex.apps.celestial",
                                                 "com.zalridex.apps.celticgarden",
                                                 "com.zalridex.apps.christmas",
                                                 "com.zalridex.apps.forest",
                                                 "com.zalridex.apps.halloween",
                                                 "com.zalridex.apps.ocean",
                                                 "com.zalridex.apps.space",
                                                 "com.zalridex.apps.springzen",
                                                 "com.zalridex.apps.vday" };

    private int visibleFlag;
    private int focusFlag;
    private int attachedFlag;
    
    /**
     * Floors uptime to a multiple of CYCLE_LENGTH: at 10000 ms uptime, 10000 / 3500 is 2, giving
     * 7000.
     */
    static long getTimeSlot() {
        return SystemClock.uptimeMillis() / CYCLE_LENGTH * CYCLE_LENGTH;
    }
    
    /**
     * Focus and attachment start at 0, so nothing runs until onAttachedToWindow and
     * onWindowFocusChanged(true) have both reported.
     */
    private void initState() {
        visibleFlag = this.getVisibility() == VISIBLE ? 1 : 0;
        focusFlag = 0;
        attachedFlag = 0;
    }

    private void updateState() {
        // Any one flag off stops the cycle: the pending rotateTask is removed and clicks are no
        // longer handled.
        boolean detached = (visibleFlag != 1 || focusFlag != 1 || attachedFlag != 1);
        boolean ok = true;
        if (detached) {
            this.removeCallbacks(rotateTask);
            this.setOnClickListener(null);
            return;
        }

        // The list is filled only while empty, so later calls reuse it; with an empty or missing
        // package name nothing is posted and no click handler is set.
        if (otherApps.isEmpty()) {
            Context ctx = getCurrentContext();
            String currentApp = (ctx != null) ?  ctx.getPackageName() : null;
            ok = !TextUtils.isEmpty(currentApp);
            if (ok) {
                for (String app : appPackages) {
                    // If the running package is one of the ten entries, nine remain; otherwise all
                    // ten are kept.
                    if (!currentApp.equals(app)) {
                        otherApps.add(app);
                    }
                }

                ok = !otherApps.isEmpty();
            }
        }

        if (ok) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == null || view != imageView) {
                        return;
                    }

                    // Copied once so the check and the launch use the same value; while a new
                    // image is loading it is null and the click does nothing.
                    final String pkg = currentPackage;
                    if (!TextUtils.isEmpty(pkg)) {
                        com.zalridex.wallpaper.WallpaperIntents.launchPlayStore(getCurrentContext(),
                                com.zalridex.wallpaper.WallpaperIntents.link(
                                        com.zalridex.wallpaper.WallpaperIntents.queryPackage(pkg)));
                    }
                }
            });

            // A running cycle is dropped first, so only one task chain reschedules itself.
            this.removeCallbacks(rotateTask);
            ViewCompat.postOnAnimation(this, rotateTask);
        }
    }

    public MoreAppsImageView(Context context) {
        super(context);
        initState();
    }

    public MoreAppsImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initState();
    }

    public MoreAppsImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }
    
    /**
     * Each of the four overrides below records one flag after calling super and then calls
     * updateState, so rotation starts when the last of the three conditions becomes true and stops
     * as soon as any fails.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedFlag = 1;
        updateState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedFlag = 0;
        updateState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focusFlag = hasFocus ? 1 : 0;
        updateState();
    }

    @Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
        visibleFlag = visibility == VISIBLE ? 1 : 0;
        updateState();
    }

    final List<String> otherApps = new ArrayList<String>(appPackages.length);
    final ImageView imageView = this;
    String currentPackage = null;

    final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            if (imageView != null) {
                String pkg = null;
                if (!otherApps.isEmpty()) {
                    // Whole slots elapsed since baseTime, wrapped to the list size: with baseTime
                    // 7000 and the current slot 24500, 17500 / 3500 is 5, and 5 % 9 is 5.
                    final int index = (int)((getTimeSlot() - baseTime) / CYCLE_LENGTH) % otherApps.size();
                    pkg = otherApps.get(index);
                }

                if (!TextUtils.isEmpty(pkg)) {
                    String imageUrl = TextUtil.formatUs("file:///android_asset/feature/%s.png", pkg);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // Cleared before loading so a click during the load cannot open a package
                        // whose image is not yet on screen.
                        currentPackage = null;

                        // The calls from here to request.a prepare and start a load of imageUrl
                        // into this view, requesting the PREFER_RGB_565 format; only the target's
                        // d method changes this view's own state.
                        final com.a.a.j mgr = c_2.b(getCurrentContext());
                        final e baseOptions = new e();
                        final b_2 format = b_2.PREFER_RGB_565;
                        h.a(format, "Argument must not be null");
                        e options = baseOptions.a(com.a.a.c.d.a.i.a_4, format).a(i.a, format);
                        final com.a.a.c.d.a.h strategy = com.a.a.c.d.a.h.a;
                        final l transformation = new l();
                        // work on a copy while the options are locked for cloning
                        while (options.t) {
                            options = options.c();
                        }
                        options.a(com.a.a.c.d.a.i.b, h.a(strategy, "Argument must not be null"));
                        final e transformed = options.a(transformation);
                        transformed.w = true;
                        mgr.f = mgr.f.a(transformed.b());

                        final String product = pkg;
                        final i_2 request = mgr.a(imageUrl);
                        request.c = h.a(com.a.a.c.d.c.c.b(), "Argument must not be null");
                        request.d = false;
                        request.a(new com.a.a.g.a.b(imageView) {
                                        @Override
                                        public void a(Object resource) {
                                            this.d((Drawable) resource);
                                        }

                                        @Override
                                        public void d(Drawable resource) {
                                            super.d(resource);
                                            currentPackage = product;
                                        }
                                    });
                    }
                }
            }

            // Start of the next slot: at uptime 8000 the slot is 7000, so scheduled is 10500, a
            // delay of 2500 that is kept; at 9000 the gap is 1500, below 2333, so the run moves to
            // 14000, a delay of 5000. Delays fall between 2333 and just under 5833 ms.
            long scheduled = getTimeSlot() + CYCLE_LENGTH;

            // skip to the following slot if the next one is too close
            if (scheduled - SystemClock.uptimeMillis() < 2333) {
                scheduled += CYCLE_LENGTH;
            }

            // Reposts itself whether or not an image was loaded; the chain ends only when
            // updateState removes the callbacks.
            ViewCompat.postOnAnimationDelayed(MoreAppsImageView.this, rotateTask, scheduled - SystemClock.uptimeMillis());
        }
    };
}
