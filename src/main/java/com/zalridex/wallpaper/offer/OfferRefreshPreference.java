package com.zalridex.wallpaper.offer;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.zalridex.ResourceIds;
import com.zalridex.billing.ItemRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Row that restarts the item registry and refreshes every offer row in its group. It implements
 * OfferStateListener itself, so it is locked and unlocked along with the offers.
 */
public final class OfferRefreshPreference extends Preference implements OfferStateListener {
  /**
   * Allow only a single refresh at a time.
   */
  protected static final Object refreshLock = new Object();

  /**
   * Guarded by refreshLock. It is set only once a refresh request is accepted and cleared when the
   * loader reports back.
   */
  protected static Boolean refreshing = false;


  public static interface RefreshListener {
    void onRefreshed();
  }


  protected PreferenceGroup group = null;

  protected RefreshListener listener = null;


  public OfferRefreshPreference(Context context) {
    super(context, null, android.R.attr.preferenceScreenStyle);

    setTitle(ResourceIds.StringRes.offer_refresh_title);
    setSummary(ResourceIds.StringRes.offer_refresh_summary);
    setWidgetLayoutResource(ResourceIds.LayoutRes.pref_refresh);
  }

  /**
   * Recursively iterate each item in the provided group looking for offer preferences.
   */
  private static void collectPreferences(PreferenceGroup group, List<OfferStateListener> list) {
    if (group == null) return;

    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference pref = group.getPreference(i);
      if (pref instanceof OfferStateListener) {
        list.add((OfferStateListener)pref);
      }
    }

    // Direct children come first in the list, then the offers of each nested group in turn.
    for (int j = 0; j < group.getPreferenceCount(); j++) {
      Preference pref = group.getPreference(j);
      if (!(pref instanceof PreferenceGroup)) continue;
      collectPreferences((PreferenceGroup)pref, list);
    }
  }

  private List<OfferStateListener> findOffers() {
    List<OfferStateListener> offers = new ArrayList<OfferStateListener>();
    collectPreferences(group, offers);
    return offers;
  }

  /** {@inheritDoc} */
  @Override
  public void lock() {
    setTitle(ResourceIds.StringRes.offer_refresh_title_refreshing);
    setEnabled(false);
    setSelectable(false);
  }

  /**
   * The row is placed inside a new category added to group. With a null group nothing is added,
   * and later refreshes and reloads find no offers.
   */
  public void attach(PreferenceGroup group, RefreshListener callback) {
    this.group = group;
    this.listener = callback;

    if (this.group != null) {
      PreferenceCategory cat = new PreferenceCategory(getContext());
      cat.setTitle(ResourceIds.StringRes.offer_refresh_group);
      group.addPreference(cat);
      cat.addPreference(this);
    }
  }

  @Override
  public void unlock() {
    setTitle(ResourceIds.StringRes.offer_refresh_title);
    setEnabled(true);
    setSelectable(true);
  }

  public void refresh() {
    synchronized (refreshLock) {
      if ( refreshing ) return;

      /* Collect the offer preferences. */
      List<OfferStateListener> offers = findOffers();
      // Once attached, the list includes this row, so a single entry means there are no offer
      // rows.
      if (offers.size() <= 1) {
        /* Don't refresh if there's nothing besides this preference to update. */
        return;
      }

      /* Register a callback handler to the current thread. */
      final Handler handler = new Handler();

      // The Handler above binds to this thread's Looper, so refresh must run on a Looper thread.
      // Results are posted back to that thread.
      ItemRegistry.Loader receiver = new ItemRegistry.Loader() {
        @Override
        public void onComplete() {
          synchronized (refreshLock) {
            /* Ready for another refresh attempt. */
            refreshing = false;

            // skip the listener if nothing is available
            Collection<?> items = getItems();
            Boolean success = getOwned();
            final boolean 
              wasEmpty = items == null || items.isEmpty(), 
              didFail = success == null || !success;

            // The loader may report from another thread, so the listener and the unlocks run on
            // the Handler's thread.
            handler.post(new Runnable() {
              @Override
              public void run() {
                /* Notify the client that refresh completed successfully. */
                if (!wasEmpty && !didFail && listener != null) {
                  listener.onRefreshed();
                }

                /* Always restore UI elements. */
                for (OfferStateListener offer : offers) {
                  offer.unlock();
                }
              }
            });
          }
        }
      };

      /* Shutdown the registry and try a re-init. */
      ItemRegistry registry = ItemRegistry.INSTANCE;
      Context context = getContext();

      // The registry is restarted only if it was already ready. Otherwise no refresh is requested
      // and nothing is locked.
      boolean initialized = registry.isReady();
      if (initialized) {
        registry.shutdown();
        registry.init(context);
        initialized = registry.isReady();
      }

      /* Queue a refresh request. */
      boolean refreshRequested = initialized;
      if (refreshRequested) {
        refreshRequested &= registry.refresh(receiver);
      }

      /* Start the refresh if it was initiated. */
      if (refreshRequested) {
        // Rows are locked only after the request is accepted, so a rejected request leaves them
        // usable.
        refreshing = true;
        for (OfferStateListener offer : offers) {
          offer.lock();
        }
      }
    }
  }

  /**
   * Runs the listener synchronously, without touching the registry, and keeps the rows locked
   * around the call.
   */
  public void reloadOffers() {
    /* Collect the offer preferences. */
    List<OfferStateListener> offers = findOffers();
    if (offers.size() <= 1) {
      /* Don't reload if there's nothing besides this preference to update. */
      return;
    }

    /* Lock the offers while the listener is notified. */
    for (OfferStateListener offer : offers) offer.lock();

    if (listener != null) {
      listener.onRefreshed();
    }

    for (OfferStateListener offer : offers) offer.unlock();
  }

  @Override
  protected void onClick() {
    super.onClick();
    refresh();
  }

  @Override
  protected void onPrepareForRemoval() {
    super.onPrepareForRemoval();

    // Drops the references so a removed row no longer holds the group or the listener.
    this.group = null;
    this.listener = null;
  }
}
