/*
 * Offer link whose offer_id attribute lists product ids separated by ';'. Each id is looked up in
 * ItemRegistry and its getNext chain followed to collect linkedPackages; those not active are kept
 * in missingPackages. The view's text is used as a format string for the first offer title found,
 * and each occurrence of the title is drawn in the link color. The link acts only while the base
 * class has an action and some package is missing, and it starts with markGone so it is GONE
 * whenever inactive.
 */
package com.zalridex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.zalridex.ResourceIds;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.Offer;
import com.zalridex.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class TextViewOfferLink extends TextViewLink {
    protected String offerId = null;
    protected Collection<String> linkedPackages = new HashSet<String>(); 
    protected Collection<String> missingPackages = new HashSet<String>(); 

	public TextViewOfferLink(Context context) {
		this(context, null);
	}
	public TextViewOfferLink(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TextViewOfferLink(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TextViewOfferLink, defStyle, 0);
        offerId = ta.getString(ResourceIds.Styleable.TextViewOfferLink_offer_id);
        applyOfferText();
        // Called again here because the superclass constructor's call ran before this class's
        // package sets were initialized.
        this.refreshState();
        // The mask 4 leaves out bit 1, so applyAppearance never replaces the colors of the spans
        // set by applyOfferText.
        this.markGone();
        ta.recycle();
    }

    private void applyOfferText() {
        linkedPackages.clear();
        missingPackages.clear();

        Collection<String> offers = new HashSet<String>();
        String offerTitle = null;
        if (TextUtil.splitInto(offerId, ';', offers) > 0) {
            for (String product : offers) {
                Offer item = ItemRegistry.INSTANCE.getItem(product);
                if (item != null) {
                    // The title comes from the first item with a non-empty one; HashSet order is
                    // not fixed, so with several ids, which product supplies it can vary.
                    do {
                        linkedPackages.add(item.getId());
                        if (TextUtils.isEmpty(offerTitle)) {
                            offerTitle = item.getTitle();
                        }
                    } while ((item = item.getNext()) != null);
                }
            }

            for (String pkg : linkedPackages) {
                if (!ItemRegistry.INSTANCE.isActive(pkg)) {
                    missingPackages.add(pkg);
                }
            }
        }

        if (!TextUtils.isEmpty(offerTitle)) {
            // With text "Get %s now" and title Beach, this gives Get Beach now, which is then
            // parsed as HTML.
            Spanned html = Html.fromHtml(String.format(this.getText().toString(), offerTitle));
            final String text = html.toString();
            int index = text.indexOf(offerTitle);
            if (index >= 0) {
                if (useLinkColor) {
                    final SpannableStringBuilder stb = new SpannableStringBuilder(html);
                    // All text first gets the normal color, then each title occurrence gets a
                    // link-colored span, searched from the end of the previous match: in Beach or
                    // Beach, at 0 and 9.
                    stb.setSpan(new ForegroundColorSpan(normalColor), 0, stb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    final int span = offerTitle.length();
                    while (index >= 0) {
                        stb.setSpan(new ForegroundColorSpan(linkColor), index, index + span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = text.indexOf(offerTitle, index + span);
                    }

                    this.setText(stb);
                } else {
                    this.setText(html);
                }
            }
        }
    }

    @Override
    protected final boolean hasAction() {
        return super.hasAction() && !missingPackages.isEmpty();
    }

    public final ArrayList<String> getMissingPackages() {
        return new ArrayList<String>(missingPackages);
    }
}
