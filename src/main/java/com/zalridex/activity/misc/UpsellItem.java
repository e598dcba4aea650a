package com.zalridex.activity.misc;

import android.content.Context;

/**
 * One row of the upsell list: a caption string and an image.
 */
public final class UpsellItem
{
    final String caption;
    final int imageId;

    public UpsellItem(final Context context, final int captionId, final int imageId)
    {
        String caption = null;
        try
        {
            caption = captionId != 0 ? context.getString(captionId) : null;
        }
        catch (final Exception ignored)
        {
        }
        this.caption = caption;
        this.imageId = imageId;
    }

    /** Kept only with both a caption and an image. */
    public boolean isValid()
    {
        return caption != null && caption.length() > 0 && imageId != 0;
    }
}
