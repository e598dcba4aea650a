package com.zalridex.activity.offer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalridex.ResourceIds;
import com.zalridex.activity.BaseActivity;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the offer screens: reads the offer ids it was started for, keeps the item registry
 * acquired while it lives, shows offers and collects per-offer results into its own result.
 */
public abstract class OfferBaseActivity extends BaseActivity
{
    protected OfferIntentBuilder builder = null;
    private final List<OfferResults.OfferResult> results = new ArrayList<>();
    private boolean acquired = false;

    @Override
    public boolean handleRestore(final Bundle savedInstanceState)
    {
        builder = OfferIntentBuilder.fromIntent(getIntent());
        if (builder.ids.isEmpty()) return false;

        acquired = true;
        ItemRegistry.INSTANCE.acquire(this);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        if (acquired)
        {
            acquired = false;
            ItemRegistry.INSTANCE.release();
        }
        super.onDestroy();
    }

    /** Fills the title, summary and icon views under root; false when root has no title view. */
    protected final boolean bindOffer(final View root, final Offer offer)
    {
        if (root == null || offer == null) return false;

        final View icon = root.findViewById(ResourceIds.Id.iv_offer_icon);
        if (icon instanceof ImageView)
        {
            final ImageView image = (ImageView) icon;
            final Drawable drawable = offer.getIcon(this, offer.isOwned());
            if (drawable != null) image.setImageDrawable(drawable);
            else image.setImageResource(ResourceIds.DrawableRes.icon_offer_default);
        }
        setViewText(root.findViewById(ResourceIds.Id.tv_offer_desc), offer.getSummary());
        return setViewText(root.findViewById(ResourceIds.Id.tv_offer_title), offer.getTitle());
    }

    protected final boolean bindOffer(final Offer offer)
    {
        return bindOffer(getWindow().getDecorView(), offer);
    }

    /** Sets the text of a TextView, hiding it when the text is null; false for any other view. */
    protected final boolean setViewText(final View view, final String text)
    {
        if (!(view instanceof TextView)) return false;

        ((TextView) view).setText(text);
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        return true;
    }

    protected final void putResult(final int result, final String id)
    {
        results.add(new OfferResults.OfferResult(result, id));
        setResult(Activity.RESULT_OK, OfferResults.toIntent(results));
    }

    protected final List<OfferResults.OfferResult> readResults(final Intent data)
    {
        return OfferResults.fromIntent(data);
    }
}
