/*
 * Lists the offers named by the intent builder, or goes straight to the detail screen when exactly
 * one id is given. A row click starts OfferDetail for that offer with request code 69. When the
 * detail screen returns, its results are copied into this activity's own results. With one offer
 * the activity finishes as soon as the detail screen returns; with several it stays open until
 * every listed offer is owned.
 */
package com.zalridex.activity.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalridex.ResourceIds;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.Offer;
import com.zalridex.util.BitmapScaler;

import java.util.ArrayList;
import java.util.List;

public class OfferList extends OfferBaseActivity
{
    /**
     * adapter stays null in single-offer mode, and onActivityResult checks it together with
     * itemCount before refreshing the list.
     */
    private OfferAdapter adapter = null;
    private int itemCount = 0;

    @Override
    public final boolean handleRestore(Bundle savedInstanceState)
    {
        if (!super.handleRestore(savedInstanceState)) return false;

        adapter = null;

        // Any exception during setup makes the restore return false.
        try
        {
            ItemRegistry registry = ItemRegistry.INSTANCE;

            itemCount = builder.ids.size();
            if (itemCount == 1)
            {
                // The detail screen is opened only on a fresh start, so a recreated activity does
                // not launch a second one. No layout is set in this mode.
                if (savedInstanceState == null)
                {
                    if (!openOffer(builder.ids.get(0))) return false;
                }
            }
            else
            {
                // Ids the registry does not know are skipped. When none remain, including when
                // builder.ids is empty, the restore fails.
                List<Offer> items = new ArrayList<>(itemCount);

                for (String id : builder.ids)
                {
                    Offer offer = registry.getItem(id);
                    if (offer != null) items.add(offer);
                }

                if (items.isEmpty()) return false;

                setContentView(ResourceIds.Layout.offer_list);

                View itemList = findViewById(ResourceIds.Id.lv_item_list);
                if (!(itemList instanceof ListView)) return false;

                adapter = new OfferAdapter(this, items);
                ((ListView) itemList).setAdapter(adapter);
            }

            return true;
        }
        catch (Exception ignored) { return false; }
    }

    public final class OfferAdapter extends ArrayAdapter<Offer>
    {
        public OfferAdapter(Context context, List<Offer> objects)
        {
            super(context, ResourceIds.Layout.offer_item, objects);
        }

        @Override
        public final View getView(int position, View rowView, ViewGroup parent)
        {
            if (rowView == null)
            {
                // A recycled row is reused, but every call rebinds it and replaces its click
                // listener, so a row never keeps the previous offer's handler.
                rowView = getLayoutInflater().inflate(ResourceIds.Layout.offer_item, parent, false);
            }

            final Offer offer = getItem(position);

            bindOffer(rowView, offer);

            boolean owned = offer.isOwned();
            boolean available = offer.isAvailable();

            BitmapScaler.setEnabledRecursive(rowView, (!owned) && available);  // only available, unowned items are enabled

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    OfferList.this.openOffer(offer.getId());
                }
            });

            return rowView;
        }
    }

    /**
     * Builds a detail intent carrying just this offer id. Returns false when no intent is built or
     * anything throws.
     */
    protected final boolean openOffer(String offerId)
    {
        try
        {
            OfferIntentBuilder inst = new OfferIntentBuilder();
            inst.ids.add(offerId);

            Intent detailIntent = inst.buildIntent(this, OfferDetail.class);
            if (detailIntent == null) return false;

            startActivityForResult(detailIntent, 69);

            return true;
        }
        catch (Exception ignored) { return false; }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 69)
        {
            // Results for any request code other than 69 are ignored.
            for (OfferResults.OfferResult r : readResults(data))
            {
                putResult(r.result, r.id);
            }

            if ((itemCount != 1) && (adapter != null))
            {
             // refresh the ownership state and keep the list open until everything is owned

                adapter.notifyDataSetChanged();

                OfferAdapter list = adapter;

                boolean allPurchased = true;

                for (int i = 0, e = list.getCount(); i < e; ++i)
                {
                    if (!list.getItem(i).isOwned())
                    {
                        allPurchased = false;
                        break;
                    }
                }

                if (!allPurchased) return;
            }

            finish();
        }
    }
}
