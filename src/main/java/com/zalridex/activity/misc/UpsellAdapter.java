/*
 * Adapts a list of upsell items into list rows. It inflates the upsell_item layout when needed,
 * reuses recycled rows, and fills each row's image and caption from the item at its position.
 */
package com.zalridex.activity.misc;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalridex.ResourceIds;

import java.util.List;

/**
 * Shows each upsell item as a row with its image and caption.
 */
public final class UpsellAdapter extends ArrayAdapter<UpsellItem>
{
    /**
     * Supplies the layout inflater; it is kept separately from the context handed to ArrayAdapter.
     */
    private final Activity activity;

    public UpsellAdapter(final Context context, final Activity activity, final List<UpsellItem> items)
    {
        super(context, ResourceIds.Layout.upsell_item, items);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // Reuses the recycled row when the list passes one in. Inflating with attachToRoot false
        // leaves attaching the row to the list.
        final View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(ResourceIds.Layout.upsell_item, parent, false);
        final UpsellItem item = getItem(position);
        ((ImageView) row.findViewById(ResourceIds.Id.upsell_item_image)).setImageResource(item.imageId);
        ((TextView) row.findViewById(ResourceIds.Id.upsell_item_caption)).setText(item.caption);
        return row;
    }
}
