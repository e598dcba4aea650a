/*
 * Carries a list of offer ids between screens as a string-list intent extra. Callers fill ids and
 * call buildIntent, and the started screen reads them back with fromIntent.
 */
package com.zalridex.activity.offer;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The offer ids an offer screen is started for.
 */
public final class OfferIntentBuilder
{
    /**
     * Extra key shared by buildIntent and fromIntent; both must use the same key for the ids to
     * round-trip.
     */
    static final String EXTRA_IDS = "com.zalridex.intent.extra.OFFER_IDS";

    public final ArrayList<String> ids = new ArrayList<>();

    public Intent buildIntent(final Context context, final Class<?> activity)
    {
        return new Intent(context, activity).putStringArrayListExtra(EXTRA_IDS, ids);
    }

    static OfferIntentBuilder fromIntent(final Intent intent)
    {
        final OfferIntentBuilder builder = new OfferIntentBuilder();
        // A null intent or a missing extra leaves ids empty, which OfferBaseActivity.handleRestore
        // treats as nothing to show and returns false.
        final ArrayList<String> ids = intent != null ? intent.getStringArrayListExtra(EXTRA_IDS) : null;
        if (ids != null)
        {
            builder.ids.addAll(ids);
        }
        return builder;
    }
}
