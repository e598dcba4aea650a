package com.zalridex.wallpaper.offer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.zalridex.ResourceIds;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.Offer;
import com.zalridex.util.BitmapScaler;
import com.zalridex.util.TextUtil;

/**
 * Checkbox row for one offer, keyed by its preference key. Checked, enabled and selectable follow
 * only owned and requirementsMet, never the values callers pass.
 */
public final class OfferPreference extends BaseCheckPreference implements OfferStateListener {
  public String offerKey = null;
  private boolean owned = false;
  private boolean requirementsMet = true;

  /**
   * Holds the state whose icon is currently set. ICON_NONE means no offer icon has been applied.
   */
  private int iconState = IconState.ICON_NONE;

  public OfferPreference(Context context) {
    super(context, (byte) 0);
  }

  /**
   * Update the icon of this preference with offer information.
   * Returns whether an icon is set.
   */
  @TargetApi(11)
  private boolean updateIcon() {
    // Icons are applied only on API 11 and later. Older versions always report no icon.
    if (Build.VERSION.SDK_INT < 11) {
      iconState = IconState.ICON_NONE;
      return false;
    }

    final boolean 
      useOwned = owned && requirementsMet, 
      useDimmed = !requirementsMet;

    /* Update the icon if the current state is different. */
    int selectedState = IconState.ICON_NONE;
    if (useOwned) selectedState = IconState.ICON_OWNED;
    else if (!requirementsMet) selectedState = IconState.ICON_NOTOWNED_MISSINGREQ;
    else selectedState = IconState.ICON_NOTOWNED;

    // selectedState is never ICON_NONE, so a match means this exact icon is already set and the
    // lookup can be skipped.
    if ( !(iconState != selectedState) ) {
      return true;
    }

    /* Get the icon (if available) */
    ItemRegistry registry = ItemRegistry.INSTANCE;
    if (registry == null) {
      iconState = IconState.ICON_NONE;
      return false;
    }

    Offer offer = registry.getItem(offerKey);
    if (offer == null) {
      iconState = IconState.ICON_NONE;
      return false;
    }

    BitmapDrawable icon = offer.getIcon(getContext(), useOwned);

    /* Set the default icon if the native one was invalid */
    boolean needsDim = useDimmed;
    if (icon == null) {
      int defaultRes = ResourceIds.DrawableRes.icon_offer_default;
      Drawable defaultIcon = ContextCompat.getDrawable(getContext(), defaultRes);
      if (defaultIcon instanceof BitmapDrawable) {
        // The resource drawable is copied and mutated so the alpha change below does not leak into
        // other users of the same resource.
        defaultIcon = defaultIcon.getConstantState().newDrawable(getContext().getResources());
        defaultIcon.mutate();
        icon = (BitmapDrawable)defaultIcon;

        /* The default icon is also dimmed when owned. */
        needsDim |= useOwned;
      }
    }

    /* Set the icon for the preference */
    if (icon == null) {
      iconState = IconState.ICON_NONE;
      return false;
    }

    BitmapScaler scaler = new BitmapScaler(getContext());
    // If scaling returns null, the unscaled icon is kept.
    BitmapDrawable scaledIcon = scaler.scaleDrawable(icon, 96, 96);
    if (scaledIcon != null) {
      icon = scaledIcon;
    }
    // 0x55 is 85 of 255, about one third opaque, for dimmed icons. 0xfe is nearly opaque.
    icon.setAlpha(needsDim ? 0x55 : 0xfe);
    setIcon(icon);

    /* Cache the icon state */
    iconState = selectedState;
    return true;
  }

  @Override
  public void lock() {
    // Calls super because the overrides below ignore their argument and would re-enable an offer
    // that is not owned.
    super.setEnabled(false);
    super.setSelectable(false);
  }

  @Override
  public void unlock() {
    refreshState();
  }

  public void refreshState() {
    // The preference key is also the registry item key.
    offerKey = getKey();

    // State is reset first, so a missing registry or offer shows as not owned with requirements
    // met. The title and summary must already be non-null.
    owned = false;
    requirementsMet = true;

    /* Load the offer information, if available */
    String title = getTitle().toString(), summary = getSummary().toString(), reason = "";
    ItemRegistry registry = ItemRegistry.INSTANCE;
    if (registry != null) {
      Offer offer = registry.getItem(offerKey);
      if (offer != null) {
        owned = offer.isOwned();
        requirementsMet = offer.isRequirementMet();

        if (!requirementsMet) {
          reason = offer.getRequirement().getMessage();
        }

        if (offer.hasCustomText()) {
          title = offer.getTitle();
          summary = offer.getSummary();
        }
      }
    }

    /* Process and apply text changes */
    title = title.trim();
    summary = summary.trim();

    setTitle(title);
    setSummary(summary);

    if (!TextUtils.isEmpty(summary)) {

      /* Adjust the summary to fit the state */
      if (requirementsMet) {
        // htmlEncode escapes the resource text, so fromHtml renders it literally instead of as
        // markup.
        String ownedMessage = TextUtils.htmlEncode(TextUtil.getResourceString(getContext(), ResourceIds.StringRes.OfferSummaryOwned));
        String notOwnedMessage = TextUtils.htmlEncode(TextUtil.getResourceString(getContext(), ResourceIds.StringRes.OfferSummaryNotOwned));
        if (!TextUtils.isEmpty(ownedMessage)) {
          setSummaryOn(Html.fromHtml(ownedMessage));
        }
        if (!TextUtils.isEmpty(notOwnedMessage)) {
          setSummaryOff(Html.fromHtml(notOwnedMessage));
        }
      } else {
        // Clearing the on and off summaries makes the checkbox show the plain summary carrying the
        // requirement message.
        setSummaryOn(null); setSummaryOff(null);
        setSummary(getContext().getString(ResourceIds.StringRes.offer_missing_requirement, reason));
      }
    }

    /* Update the unique icon */
    if (!updateIcon()) {
      // Without an icon, the row falls back to this widget layout.
      setWidgetLayoutResource(ResourceIds.LayoutRes.pref_iab_customize);
    }

    /* Only allow interaction with items that aren't owned and whose requirements
     * are met, and enable the 'checked' state when it's owned and the
     * requirements are met. */
    super.setEnabled(!owned && requirementsMet);
    super.setSelectable(!owned && requirementsMet);
    super.setChecked(owned && requirementsMet);

    /* Update the preference display */
    notifyChanged();
  }

  /**
   * This preference is 'checked' only if it is owned and requirements are met.
   */
  @Override
  public void setChecked(boolean checked) {
    // The argument is ignored, including the toggle a click makes, so the checked state always
    // follows ownership.
    super.setChecked(owned && requirementsMet);
  }

  /**
   * This preference is disabled if owned or if a requirement is not met.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(!owned && requirementsMet);
  }

  /**
   * This preference is not selectable if owned or if a requirement is not met.
   */
  @Override
  public void setSelectable(boolean selectable) {
    super.setSelectable(!owned && requirementsMet);
  }

  /**
   * These values only need to be distinct, because updateIcon compares them for equality.
   */
  public final static class IconState {
    protected IconState() { 
    }

    public final static int 
      ICON_NONE = 1, 
      ICON_NOTOWNED = 3, 
      ICON_NOTOWNED_MISSINGREQ = 4, 
      ICON_OWNED = 2;
  }
}
