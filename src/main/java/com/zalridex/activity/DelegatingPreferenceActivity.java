package com.zalridex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Similar to {@link com.zalridex.activity.BaseActivity}. Forwards content and lifecycle calls to
 * a support library delegate and runs
 * {@link com.zalridex.activity.ActivityHelpers.ActivityBootstrap} on creation.
 *
 * @see com.zalridex.activity.ActivityHelpers.ActivityContracts
 * @see com.zalridex.activity.ActivityHelpers.ActivityContracts.ActivityCallbacks
 * @see com.zalridex.activity.ActivityHelpers.ActivityBootstrap
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity implements
    ActivityHelpers.ActivityContracts.ActivityCallbacks
{
    /**
     * Support library delegate, created lazily.
     */
    private AppCompatDelegate delegate = null;

    /**
     * Returns existing (or new instance) {@link android.support.v7.app.AppCompatDelegate} instance associated with this activity.
     *
     * @return Delegate instance.
     */
    private AppCompatDelegate getDelegate() {
        // Created once on first use. Every forwarding method goes through here, so the delegate
        // exists whichever call comes first.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public final boolean needsSetup()
    {
        // Always request the setup check on fresh start
        return true;
    }

    @Override
    public void addContentView(final View v, final ViewGroup.LayoutParams params)
    {
        // Does not call the base addContentView, so added views go only through the delegate.
        getDelegate().addContentView(v, params);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        // Base handling runs before the delegate is told, matching the other forwarding overrides.
        super.onConfigurationChanged(newConfig);

        // Forwarding to delegate
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Final for the same reason as in BaseActivity. The bootstrap runs after both delegate calls
     * and the base onCreate.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // Delegate init before default Activity init
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Run common activity bootstrap
        ActivityHelpers.ActivityBootstrap.initActivity(this, savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // The delegate receives the destroy call after the base Activity has run its own destroy.
        super.onDestroy();

        // Dispatching destroy call
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Dispatching event
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int layoutResID)
    {
        // Content goes through the delegate
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view)
    {
        // Content goes through the delegate
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        // Content goes through the delegate
        getDelegate().setContentView(view, params);
    }
}
