/*
 * Shows one offer's details and, when the billing registry can list purchase options for an
 * unowned offer, adds one payment row per option inside the payment frame. handleRestore fills the
 * layout from the first id in the intent builder. When no options come back, it shows either an
 * owned summary or an error summary with help links. Clicking a payment row records a result and
 * asks the registry's task queue to launch the purchase, passing this activity so onActivityResult
 * can hand the store's answer back to the queue. The listener callbacks onAdded and onRemoved
 * record results for the caller, and onAdded also closes the screen.
 */
package com.zalridex.activity.offer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalridex.ResourceIds;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.PurchaseCallback;
import com.zalridex.billing.Offer;
import com.zalridex.billing.PaymentSystem;
import com.zalridex.billing.PurchaseWorker;

import java.util.Collection;

public class OfferDetail extends OfferBaseActivity implements ItemRegistry.Listener
{
    /**
     * Sets a click listener on target that starts the intent, and returns false only when target
     * is null. When the package manager resolves an activity, the listener starts a copy made
     * explicit with that component; otherwise it starts the intent as given.
     */
    private boolean bindIntentClick(final View target, final Intent intent)
    {
        if (target == null) return false;

    ComponentName activityName = intent.resolveActivity(getPackageManager());
    final Intent resolvedIntent = (activityName != null) ? (new Intent(intent).setComponent(activityName)) : intent;

        target.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Any exception from starting the activity is swallowed, so a link with no handler
                // leaves the screen as it is.
                try { startActivity(resolvedIntent); }
                catch (Exception ignored) { }
            }
        });

        return true;
    }

    /**
     * Wraps url in an ACTION_VIEW intent and binds it to target. A null target or a null or empty
     * url binds nothing and returns false.
     */
    private boolean bindUrlClick(final View target, final String url)
    {
        if (target == null) return false;
        if (TextUtils.isEmpty(url)) return false;

        Intent urlIntent = new Intent();
        urlIntent.setAction(Intent.ACTION_VIEW);
        urlIntent.setData(Uri.parse(url));

        return bindIntentClick(target, urlIntent);
    }

    @Override
    public final void onAdded(String offerId)
    {
        // Records result code 3 for the added offer and closes the screen, so the starting
        // activity receives the results in its onActivityResult.
        putResult(3, offerId);

        finish();
    }

    @Override
    public final boolean handleRestore(Bundle savedInstanceState)
    {
        if (!super.handleRestore(savedInstanceState)) return false;

        // Only the first id is shown, and an id the registry does not know ends the restore with
        // false.
        final String offerId = builder.ids.get(0);
        Offer offer = ItemRegistry.INSTANCE.getItem(offerId);
        if (offer == null) return false;

        setContentView(ResourceIds.Layout.offer_details);
        if (!bindOffer(offer))
        {
            return false;
        }

        ItemRegistry registry = ItemRegistry.INSTANCE;

        // Purchase options are queried under the registry read lock only when the registry is
        // ready, the offer is not yet owned and a task queue exists. Otherwise infoTable stays
        // null and the no-options branch below runs.
        Collection<PaymentSystem.ProductInfo> infoTable = (registry.isReady() && !registry.getItem(offerId).isOwned()
                                             && registry.taskQueue != null)
                                             ? registry.taskQueue.queryPurchases(registry.readLock(), offerId)
                                             : null;

        // result is 1 for success and 0 for failure, and it becomes the return value, so 0 makes
        // the restore fail.
        int result;

        if ((infoTable != null) && !infoTable.isEmpty())
        {
            View purchaseFrame = findViewById(ResourceIds.Id.payment_frame);

            ViewGroup container = (purchaseFrame instanceof ViewGroup) ? (ViewGroup) purchaseFrame : null;

            if (container != null)
            {
                result = 0;

                // For each product, inflates a payment_type layout into the container and fills
                // the views found by id under the returned view. A null inflate result skips the
                // product. result turns 1 once any product gets this far, so it stays 0 only if
                // every inflate returns null.
                for (PaymentSystem.ProductInfo item : infoTable)
                {
                    Context ctx = container.getContext();

                    View rootView = View.inflate(ctx, ResourceIds.Layout.payment_type, container);
                    if (rootView == null) continue;

                    View logoView = rootView.findViewById(ResourceIds.Id.payment_icon);
                    View paymentText = rootView.findViewById(ResourceIds.Id.payment_type);
                    View descText = rootView.findViewById(ResourceIds.Id.payment_desc);
                    View buyText = rootView.findViewById(ResourceIds.Id.payment_price);

                    // The ids passed to setText(int) must exist, or it throws. A priceIconRes of
                    // 0 leaves the price without an end drawable.
                    String price = item.price;
                    int title = item.titleRes;
                    int iconRes = item.iconRes;
                    int descriptionRes = item.descriptionRes;
                    int priceIconRes = item.priceIconRes;

                    if (logoView instanceof ImageView) ((ImageView) logoView).setImageResource(iconRes);
                    if (paymentText instanceof TextView) ((TextView) paymentText).setText(title);
                    if (descText instanceof TextView)((TextView) descText).setText(descriptionRes);
                    if (buyText instanceof TextView)
                    {
                        TextView priceText = (TextView) buyText;
                        priceText.setText(price);
                        priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, priceIconRes, 0);
                    }

                    View clickBar = rootView.findViewById(ResourceIds.Id.payment_bar);
                    // Each listener carries its own store and product id, so the click launches
                    // that exact product.
                    if (clickBar != null) clickBar.setOnClickListener(new PaymentClickListener(item.store, item.productId));

                    result = 1;
                }
            }
            else
            {
                // A missing payment frame, or one that is not a ViewGroup, fails the restore even
                // though options were found.
                result = 0;
            }
        }
        else
        {
            // With no purchase options, code 1 is recorded for the offer before the screen
            // explains why.
            putResult(1, offerId);

            // The offer is read from the registry again, and a null here fails the restore.
            offer = registry.getItem(offerId);
            result = (offer != null) ? 1 : 0;

            if (result != 0)
            {
                View summaryText = findViewById(ResourceIds.Id.tv_offer_desc);
                View errorText = findViewById(ResourceIds.Id.tv_na);

                // An owned offer gets only the owned summary, and setViewText is called on the
                // error text with null.
                if (offer.isOwned())
                {
                    result = setViewText(summaryText, getString(ResourceIds.StringRes.OfferSummaryOwned)) ? 1 : 0;
                    if (result != 0) setViewText(errorText, null);
                }
                else
                {
                    // Each text must be set before the next step runs. For example, if the summary
                    // is set but the help text fails, result ends at 0, the help frame stays
                    // untouched and the restore returns false.
                    result = setViewText(summaryText, getString(ResourceIds.StringRes.offer_error_summary, offer.getName())) ? 1 : 0;
                    result = (result != 0) && setViewText(errorText, getString(ResourceIds.StringRes.offer_error_help)) ? 1 : 0;

                    if (result != 0)
                    {
                        View helpIntentFrame = findViewById(ResourceIds.Id.help_intent_frame);
                        if (helpIntentFrame != null)
                        {
                            // Reveals the help frame and binds its three links: wireless settings
                            // by intent action and two URLs from string resources. A missing link
                            // view is skipped without failing the restore.
                            helpIntentFrame.setVisibility(View.VISIBLE);

                            bindIntentClick(findViewById(ResourceIds.Id.intent_settings_network), new Intent("android.settings.WIRELESS_SETTINGS"));
                            bindUrlClick(findViewById(ResourceIds.Id.intent_play_services), getString(ResourceIds.StringRes.offer_help_url_google_play_services));
                            bindUrlClick(findViewById(ResourceIds.Id.intent_help_url), getString(ResourceIds.StringRes.offer_help_url_zalridex_support));

                            View moreIntentsButton = findViewById(ResourceIds.Id.help_intent_more_resources);
                            if (moreIntentsButton != null)
                            {
                                final View buttonsView = findViewById(ResourceIds.Id.help_intent_buttons);

                                if (buttonsView != null)
                                {
                                    // Each click toggles the extra help buttons between VISIBLE
                                    // and GONE. Any state other than VISIBLE, including INVISIBLE,
                                    // counts as hidden and becomes VISIBLE.
                                    moreIntentsButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(View v)
                                        {
                                            if (buttonsView != null)
                                            {
                                                boolean visible = (buttonsView.getVisibility() == View.VISIBLE);
                                                buttonsView.setVisibility(visible ? View.GONE : View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }

        return result != 0;
    }

    @Override
    public final void onRemoved(String offerId)
    {
        // Records code 1 when the registry removes the offer, without closing the screen.
        putResult(1, offerId);
    }

// allows purchase interface to forward activity results to play services
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the result to the registry's task queue under the write lock, but only when the
        // registry is ready and a queue exists. This lets a purchase started from a payment row
        // complete. super is not called.
        ItemRegistry registry = ItemRegistry.INSTANCE;

        boolean handled = (registry.isReady() &&
                           (registry.taskQueue != null) && registry.taskQueue.handleActivityResult(registry.writeLock(), requestCode, resultCode, data));
    }

    /**
     * Click handler for one payment row, holding the store and product id it was built with.
     */
    @SuppressWarnings("PackageVisibleInnerClass")
    final class PaymentClickListener implements View.OnClickListener
    {
        private final PaymentSystem.StoreType store;
        private final String productId;

        public PaymentClickListener(PaymentSystem.StoreType store, String productId)
        {
            this.store = store;
            this.productId = productId;
        }

        @Override
        public final void onClick(View v)
        {
            // Code 2 is recorded before any of the checks below run.
            putResult(2, productId);

            ItemRegistry registry = ItemRegistry.INSTANCE;

            Offer offer;
            Context context;
            PurchaseWorker worker;

            // The && chain stops at its first failure: registry not ready, offer already owned, no
            // environment context, no task queue, or launchPurchase returning false. Any of these
            // leaves launched false.
            boolean launched = registry.isReady()
                               && !(offer = registry.getItem(productId)).isOwned()
                               && (context = registry.environment.get()) != null
                               && (worker = registry.taskQueue) != null
                               && worker.launchPurchase(registry.writeLock(), store, productId, OfferDetail.this,
                                                        new PurchaseCallback(registry, offer, context, OfferDetail.this));

            if (!launched)
            {
                // A purchase that did not start records code 1 for the product.
                putResult(1, this.productId);
            }
        }
    }
}
