package com.zalridex.activity;

import android.os.Bundle;

/**
 * Base application activity. Runs the common bootstrap from
 * {@link com.zalridex.activity.ActivityHelpers.ActivityBootstrap} on creation and pops the
 * fragment back stack before leaving on back press.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements
        ActivityHelpers.ActivityContracts.ActivityCallbacks
{
    /**
     * Returning TRUE makes every fresh start of these activities trigger the Play Services check.
     */
    @Override
    public final boolean needsSetup()
    {
        // Always request the setup check on fresh start
        return true;
    }

    /**
     * Uses the framework fragment manager; only its back stack is popped before the default back
     * action.
     */
    @Override
    public void onBackPressed()
    {
        // Popping backstack first
        if (!getFragmentManager().popBackStackImmediate())
        {
            // Back stack was empty
            super.onBackPressed();
        }
    }

    /**
     * Final, so subclasses cannot reorder creation. The bootstrap always runs after the base
     * onCreate, and subclasses respond through handleRestore.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        // Default Activity init
        super.onCreate(savedInstanceState);

        // Run common activity bootstrap
        ActivityHelpers.ActivityBootstrap.initActivity(this, savedInstanceState);
    }
}
