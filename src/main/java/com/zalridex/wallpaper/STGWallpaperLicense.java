/*
 * Shows a license status screen whose text moves from checking to licensed or not licensed as the
 * item registry reports back. handleRestore sets the layout, wires the retry button and starts a
 * first check. Each check disables retry until its result is shown. The result is posted through a
 * handler made on the activity's thread before any view is touched.
 */
package com.zalridex.wallpaper;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.zalridex.ResourceIds;
import com.zalridex.activity.BaseActivity;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.PaymentSystem;

import java.util.Collection;

/**
 * Runs the licence check again through the item registry and shows its outcome.
 */
public abstract class STGWallpaperLicense extends BaseActivity
{
    private final Handler handler = new Handler();

    @Override
    public boolean handleRestore(final Bundle savedInstanceState)
    {
        setContentView(ResourceIds.Layout.license_refresh);
        findViewById(ResourceIds.Id.license_retry).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                runCheck();
            }
        });
        runCheck();
        return true;
    }

    final void runCheck()
    {
        showStatus(ResourceIds.StringRes.license_checking, false);

        final ItemRegistry registry = ItemRegistry.INSTANCE;
        final boolean wasReady = registry.isReady();
        // If the registry cannot be acquired, the screen stays on checking with retry disabled.
        if (!registry.acquire(this)) return;

        // A registry that was already running checked the licence when it started: restart it.
        if (wasReady)
        {
            registry.shutdown();
            registry.init(this);
        }
        registry.refresh(new ItemRegistry.Loader()
        {
            @Override
            public void onComplete()
            {
                final Collection<PaymentSystem.StoreType> connected = getItems();
                // Licensed only when the store set from getItems contains LICENSED; a null set
                // counts as not licensed.
                final boolean licensed = connected != null && connected.contains(PaymentSystem.StoreType.LICENSED);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showStatus(licensed ? ResourceIds.StringRes.license_licensed : ResourceIds.StringRes.license_not_licensed, true);
                    }
                });
            }
        });
        // Pairs with the acquire above, so every check that got past acquire releases once.
        registry.release();
    }

    private void showStatus(final int text, final boolean done)
    {
        ((TextView) findViewById(ResourceIds.Id.license_status)).setText(text);
        // Retry is enabled only once a result is shown, so the button cannot start a check while
        // another is showing its checking text.
        findViewById(ResourceIds.Id.license_retry).setEnabled(done);
    }
}
