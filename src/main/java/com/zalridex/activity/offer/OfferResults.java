/*
 * Packs a list of per-offer results into an intent as two parallel extras, an int array of codes
 * and a string array of ids. It unpacks them back into result objects in the same order.
 */
package com.zalridex.activity.offer;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * What happened to each offer on an offer screen, carried in the screen's result. Results: 1 not
 * bought, 2 purchase started, 3 bought.
 */
public final class OfferResults
{
    /**
     * Both keys are read back by fromIntent, so changing either one breaks reading results written
     * by toIntent.
     */
    static final String EXTRA_RESULTS = "com.zalridex.intent.extra.OFFER_RESULTS";
    static final String EXTRA_IDS = "com.zalridex.intent.extra.OFFER_RESULT_IDS";

    public static final class OfferResult
    {
        public final int result;
        public final String id;

        OfferResult(final int result, final String id)
        {
            this.result = result;
            this.id = id;
        }
    }

    static Intent toIntent(final List<OfferResult> results)
    {
        // Index i of codes and ids together describes one result, so both arrays get the list's
        // size.
        final int[] codes = new int[results.size()];
        final String[] ids = new String[results.size()];
        for (int i = 0; i < codes.length; i++)
        {
            codes[i] = results.get(i).result;
            ids[i] = results.get(i).id;
        }
        return new Intent().putExtra(EXTRA_RESULTS, codes).putExtra(EXTRA_IDS, ids);
    }

    public static List<OfferResult> fromIntent(final Intent data)
    {
        final List<OfferResult> results = new ArrayList<>();
        final int[] codes = data != null ? data.getIntArrayExtra(EXTRA_RESULTS) : null;
        final String[] ids = data != null ? data.getStringArrayExtra(EXTRA_IDS) : null;
        // Both extras must be present; if either is missing, an empty list is returned instead of
        // a partial one.
        if (codes != null && ids != null)
        {
            // Pairs entries only up to the shorter array. For example, codes [3, 1] with ids ["a"]
            // give a single result, (3, "a").
            for (int i = 0; i < Math.min(codes.length, ids.length); i++)
            {
                results.add(new OfferResult(codes[i], ids[i]));
            }
        }
        return results;
    }
}
