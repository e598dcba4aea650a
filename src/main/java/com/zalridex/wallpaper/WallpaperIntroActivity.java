/*
 * Runs the intro screen of a live wallpaper app, which switches between two layouts depending on
 * whether this app's live wallpaper is already set. handleRestore builds the screen once: it wires
 * click listeners, fills card texts, shows the version, and may start a settings import with a
 * progress indicator. updateIntroLayout picks the layout and returns a footer state of 1 or 0,
 * which onResume compares with the stored footerState to detect a change. Every visibility change
 * goes through setViewVisibility, which may animate or delay it. ProgressCallback hides the
 * progress indicator through the shared handler once the registry finishes.
 */
package com.zalridex.wallpaper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalridex.ResourceIds;
import com.zalridex.activity.BaseActivity;
import com.zalridex.activity.ActivityHelpers.ViewFinder;
import com.zalridex.activity.misc.Clean;
import com.zalridex.application.Config;
import com.zalridex.application.MainApp;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.engine.SettingsImporter;
import com.zalridex.util.TextUtil;
import com.zalridex.util.WhatsNewNotifier;
import com.zalridex.view.ViewAnimations.AnimationCallbacks.VisibilityListener;
import com.zalridex.widget.NestedScrollView;

public abstract class WallpaperIntroActivity extends BaseActivity
{
    // Hides the progress indicator once loading has completed
    final class ProgressCallback extends ItemRegistry.Loader
    {
        final WallpaperIntroActivity activity;

        ProgressCallback(WallpaperIntroActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void onComplete()
        {
            // Posting through the enclosing activity's handler runs the hide on the thread that
            // created that handler, which is the thread that constructed the activity, whatever
            // thread calls onComplete.
            handler.post(new HideProgressTask(this));
        }

        final class HideProgressTask implements Runnable
        {
            final ProgressCallback callback;

            HideProgressTask(ProgressCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public final void run()
            {
                callback.activity.setViewVisibility(View.INVISIBLE, ResourceIds.Id.intro_progress, 0);
            }
        }
    }

    /**
     * Holds the last result of updateIntroLayout (1 for wallpaper set, 0 for not set); it starts
     * at -1, so any real state differs from the initial value.
     */
    int footerState = -1;
    final Handler handler = new Handler();
    /**
     * Stays null below API 18 or when no activity resolves the dream settings action; the daydream
     * card and its click handler both check for null.
     */
    Intent daydreamIntent = null;

    private void setFormattedText(@IdRes int id, Object... args)
    {
        // Each card text is formatted with the given arguments; the caller always passes the app
        // name.
        TextUtil.setFormattedHtml(findViewById(id), args);
    }

    // Click Handlers

    private void bindClick(View.OnClickListener listener, @IdRes int id)
    {
        // A missing view is skipped, so a layout may leave out any of the clickable ids without
        // causing a crash.
        final View view = findViewById(id);
        if (view != null)
            view.setOnClickListener(listener);
    }

    public void onChooseWallpaper(View view)
    {
        boolean launched;
        // Below API 16 the direct component launch is not tried, so the code goes straight to the
        // generic live wallpaper chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            launched = false;
        }
        else
        {
            final Intent liveWallpaperIntent = WallpaperIntents.resolveComponent(this, TextUtil.getResourceString(this, ResourceIds.StringRes.Component_Service_Wallpaper));
            launched = WallpaperIntents.tryStart(this, liveWallpaperIntent);
        }
        if (!launched)
        {
            // The toast is built before the chooser starts but is shown only if that start
            // succeeds, so a failed chooser launch produces no message.
            Toast toast = Toast.makeText(this, TextUtil.getResourceString(this, ResourceIds.StringRes.Intro_Toast, ResourceIds.StringRes.app_name), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            final Intent chooserIntent = new Intent();
            chooserIntent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            if (WallpaperIntents.tryStart(this, chooserIntent)) toast.show();
        }
    }

    public void onDaydreamSettings(View view)
    {
        if (daydreamIntent != null)
            WallpaperIntents.tryStart(this, daydreamIntent);
    }

    public void onMoreApps(View view)
    {
        final Uri moreAppsUri = WallpaperIntents.moreAppsUri();
        final Intent implicitIntent = WallpaperIntents.marketIntent(moreAppsUri);
        WallpaperIntents.tryStart(this, implicitIntent);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // When the new intent carries the notification flag, it is forwarded to the wallpaper
        // settings screen.
        if (handleLaunchFromNotify(intent))
            return;
    }

    public void onOpenSettings(View view)
    {
        WallpaperIntents.tryStart(this, WallpaperIntents.wallpaperSettingsIntent(this));
    }

    public void onPreviewMode(View view)
    {
        final Intent intent = new Intent(this, Clean.class);
        WallpaperIntents.tryStart(this, intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Example: the screen was left with state 0, the user set the wallpaper and came back,
        // updateIntroLayout now returns 1, and the scroll view jumps back to the top so the new
        // layout is seen from its start.
        final int footerState = updateIntroLayout();
        if (footerState != this.footerState)
        {
            this.footerState = footerState;

            final NestedScrollView scrollView = ViewFinder.findView(this, NestedScrollView.class, ResourceIds.Id.design_scrollview);
            if (scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    private boolean handleLaunchFromNotify(Intent intent)
    {
        // The extra must be present and true, and a missing extras bundle counts as false.
        if ((intent != null) && (intent.getExtras() != null) && intent.getExtras().getBoolean("com.zalridex.intent.extra.LAUNCH_FROM_NOTIFY", false))
        {
            Intent launchIntent = WallpaperIntents.wallpaperSettingsIntent(this);
            if (launchIntent != null)
            {
                launchIntent.putExtra("com.zalridex.intent.extra.LAUNCH_FROM_NOTIFY", true);
                WallpaperIntents.tryStart(this, launchIntent);
            }
            // Returns true even when no settings intent was built, so callers stop their normal
            // handling whenever the flag is set.
            return true;
        }
        return false;
    }

    /**
     * Each of these listeners only forwards the click to the matching public handler, so several
     * views in handleRestore can share one listener.
     */
    final View.OnClickListener continueListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            WallpaperIntroActivity.this.onChooseWallpaper(v);
            return;
        }
    };

    final View.OnClickListener previewListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            WallpaperIntroActivity.this.onPreviewMode(v);
            return;
        }
    };

    final View.OnClickListener settingsListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            WallpaperIntroActivity.this.onOpenSettings(v);
            return;
        }
    };

    final View.OnClickListener daydreamListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            WallpaperIntroActivity.this.onDaydreamSettings(v);
            return;
        }
    };

    final View.OnClickListener moreListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            WallpaperIntroActivity.this.onMoreApps(v);
            return;
        }
    };

    // Delayed View Fading Support

    private int updateIntroLayout()
    {
        // Exactly one footer, one FAB and either the continue card or the preview and settings
        // cards are visible in each state. The newly shown FAB appears after 510 ms while the
        // other FAB hides at once, so the two are never visible together. The more-apps card is
        // shown in both states.
        final boolean active = WallpaperIntents.isLiveWallpaperSet(this);
        if (active)
        {
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_footer_active, 0);
            setViewVisibility(View.GONE, ResourceIds.Id.intro_footer_inactive, 0);

            setViewVisibility(View.INVISIBLE, ResourceIds.Id.intro_fab_continue, 0);
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_fab_preview, 510);

            setViewVisibility(View.GONE, ResourceIds.Id.intro_card_continue, 0);
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_card_preview, 0);
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_card_settings, 0);
            setViewVisibility((daydreamIntent != null) ? View.VISIBLE : View.GONE, ResourceIds.Id.intro_card_daydream, 0);
        }
        else
        {
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_footer_inactive, 0);
            setViewVisibility(View.GONE, ResourceIds.Id.intro_footer_active, 0);

            setViewVisibility(View.INVISIBLE, ResourceIds.Id.intro_fab_preview, 0);
            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_fab_continue, 510);

            setViewVisibility(View.GONE, ResourceIds.Id.intro_card_preview, 0);
            setViewVisibility(View.GONE, ResourceIds.Id.intro_card_settings, 0);
            setViewVisibility(View.GONE, ResourceIds.Id.intro_card_daydream, 0);

            setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_card_continue, 0);
        }

        setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_card_more, 0);
        return active ? 1 : 0;
    }

    /**
     * Returns false when there is no window or no view with that id, and otherwise returns
     * whatever setVisibilityDelayed reports.
     */
    final boolean setViewVisibility(int visibility, @IdRes int id, long delay)
    {
        if (getWindow() == null)
            return false;

        final View target = findViewById(id);
        return (target != null) && setVisibilityDelayed(visibility, target, delay);
    }

    private boolean setVisibilityDelayed(final int visibility, final View view, long delayMs)
    {
        // A view already in the requested state is left alone and reports false, so the return
        // value means a change was applied or scheduled.
        if (view.getVisibility() == visibility)
            return false;

        Runnable r = new Runnable()
        {
            @Override
            public final void run()
            {
                // Views that implement VisibilityListener animate their own change, while plain
                // views switch state at once.
                if (view instanceof VisibilityListener)
                    ((VisibilityListener) view).setVisibilityAnimated(visibility);
                else
                    view.setVisibility(visibility);
            }
        };
        // A positive delay posts the change to the view's animation timing, so it runs later. Zero
        // or a negative delay applies it synchronously before the method returns.
        if (delayMs > 0)
            ViewCompat.postOnAnimationDelayed(view, r, delayMs);
        else
            r.run();
        return true;
    }

    @Override
    public final boolean handleRestore(Bundle bundle)
    {
        // When launched from the notification, the activity forwards to settings and returns false
        // before any content view is set.
        if (handleLaunchFromNotify(this.getIntent()))
            return false;

        this.setContentView(ResourceIds.Layout.intro_shell);

        final Toolbar toolbar = ViewFinder.findView(this, Toolbar.class, ResourceIds.Id.design_toolbar);
        if (toolbar != null)
            this.setSupportActionBar(toolbar);

        // android 4.3+
        Intent intent;
        // Daydream settings need API 18, and even then the action is kept only if some activity on
        // the device can handle it.
        if (Build.VERSION.SDK_INT >= 18)
        {
            intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
            if (intent.resolveActivity(getPackageManager()) == null)
                intent = null;
        }
        else
        {
            intent = null;
        }
        this.daydreamIntent = intent;

        this.bindClick(continueListener, ResourceIds.Id.intro_fab_continue);
        this.bindClick(continueListener, ResourceIds.Id.intro_button_continue);
        this.bindClick(continueListener, ResourceIds.Id.intro_card_continue_image);
        this.bindClick(continueListener, ResourceIds.Id.intro_card_continue_button);

        this.bindClick(previewListener, ResourceIds.Id.intro_fab_preview);
        this.bindClick(previewListener, ResourceIds.Id.intro_button_preview);
        this.bindClick(previewListener, ResourceIds.Id.intro_card_preview_button);
        this.bindClick(previewListener, ResourceIds.Id.intro_card_settings_button_preview);

        this.bindClick(settingsListener, ResourceIds.Id.intro_button_settings);
        this.bindClick(settingsListener, ResourceIds.Id.intro_card_settings_button);
        this.bindClick(settingsListener, ResourceIds.Id.intro_card_preview_button_settings);

        this.bindClick(daydreamListener, ResourceIds.Id.intro_card_daydream_button);

        this.bindClick(moreListener, ResourceIds.Id.intro_card_more_button);

        final String appName = getString(ResourceIds.StringRes.app_name);
        setFormattedText(ResourceIds.Id.intro_card_continue_title, appName);
        setFormattedText(ResourceIds.Id.intro_card_continue_summary, appName);

        setFormattedText(ResourceIds.Id.intro_card_preview_title, appName);
        setFormattedText(ResourceIds.Id.intro_card_preview_summary, appName);

        setFormattedText(ResourceIds.Id.intro_card_settings_title, appName);
        setFormattedText(ResourceIds.Id.intro_card_settings_summary, appName);

        setFormattedText(ResourceIds.Id.intro_card_daydream_title, appName);
        setFormattedText(ResourceIds.Id.intro_card_daydream_summary, appName);

        setFormattedText(ResourceIds.Id.intro_card_more_title, appName);
        setFormattedText(ResourceIds.Id.intro_card_more_summary, appName);

        // The version line is filled only when the layout provides a TextView. It is formatted
        // from the package's versionName plus literal arguments, and any exception while reading
        // package info leaves the view as the layout defines it.
        final View versionView = this.findViewById(ResourceIds.Id.intro_version);
        if (versionView instanceof TextView)
        {
            try
            {
                final PackageManager packageManager = this.getPackageManager();
                if (packageManager != null)
                {
                    final PackageInfo pi = packageManager.getPackageInfo(this.getPackageName(), 0);
                    if (pi != null)
                    {
                        final String
                            versionName = pi.versionName,
                            versionText = getString(
                            ResourceIds.StringRes.Intro_Version,
                            versionName,
                            "master",
                            "3a0a5b72",
                            "Tue, 18 Dec 2018 02:48:42 -0500");
                        if (!TextUtils.isEmpty(versionText))
                        {
                            final TextView tv = (TextView) versionView;
                            tv.setText(versionText);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
        final int footerState = updateIntroLayout();
        this.footerState = footerState;
        // The what's-new notice is shown only when the wallpaper is already set at the moment the
        // screen is built.
        if (footerState == 1)
        {
            new WhatsNewNotifier(this).show();
        }

        // last check should be to import the post-init config
        if (bundle == null)
        {
            final ItemRegistry registry = ItemRegistry.INSTANCE;
            if (registry != null && !registry.isReady())
            {
                final Config.Params.Interface configParams = MainApp.GetConfigParams(this);
                if (configParams != null)
                {
                    final SettingsImporter importer = new SettingsImporter(this);
                    if (importer.importSettings(this, configParams.GetFileName_Settings(this), false))
                    {
                        // The loader starts only if the progress view exists and actually changed
                        // to visible. If it was already visible, or is missing from the layout, no
                        // refresh is requested.
                        if (setViewVisibility(View.VISIBLE, ResourceIds.Id.intro_progress, 0))
                        {
                            final ProgressCallback callback = new ProgressCallback(this);
                            // refresh is called only while the registry is acquired, and the
                            // registry is released right after the refresh request returns;
                            // completion is reported later through the callback.
                            if (registry.acquire(this))
                            {
                                registry.refresh(callback);
                                registry.release();
                            }
                        }
                    }
                }
            }
        }
        // Reaching this point means the screen was built normally, whether or not the import was
        // started.
        return true;
    }
}
