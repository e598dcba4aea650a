package com.zalridex.billing;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.zalridex.billing.error.BillingException;
import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.preferences.SecurePreferences;

import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * An item that can be bought. Its ownership is kept in an encrypted store.
 */
public final class Offer
{
    public enum Source
    {
        SERVER
    }

    /** Name of the secure store that holds ownership, one entry per offer id. */
    static final String STORE_NAME = "offers";

    private final String id;
    private final String title;
    private final String description;
    private final String category;
    private final String replacementId;
    private final ReadWriteLock lock;

    private volatile Offer next = null;
    private volatile boolean owned = false;
    private volatile String customTitle = null;
    private volatile String customSummary = null;
    private SecurePreferences store = null;

    Offer(final String id, final String title, final String description, final String category, final String replacementId, final ReadWriteLock lock)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.replacementId = replacementId;
        this.lock = lock;
    }

    public String getId()
    {
        return id;
    }

    /** The store's title once one was applied, else the offer's own. */
    public String getTitle()
    {
        return hasCustomText() ? customTitle : title;
    }

    /** The offer's own title. */
    public String getName()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    /** The store's description once one was applied, else the offer's own. */
    public String getSummary()
    {
        return hasCustomText() ? customSummary : description;
    }

    public String getCategory()
    {
        return category;
    }

    public String getReplacementId()
    {
        return replacementId;
    }

    public void setReplacement(final Offer replacement)
    {
        next = replacement;
    }

    /** The offer that replaces this one, or null. */
    public Offer getNext()
    {
        return next;
    }

    public boolean isRequirementMet()
    {
        return TextUtils.isEmpty(replacementId) || next != null;
    }

    /** Why the requirement is not met, or null when it is. */
    public BillingException getRequirement()
    {
        return isRequirementMet() ? null : new BillingException(replacementId);
    }

    public void applyOverride(final PaymentSystem.ValueOverride override)
    {
        customTitle = override.original;
        customSummary = override.replacement;
    }

    public boolean hasCustomText()
    {
        return customTitle != null;
    }

    /** The offer's image from the assets, or null when it has none. Owned or not, it is the same image. */
    public BitmapDrawable getIcon(final Context context, final boolean owned)
    {
        try (InputStream in = context.getAssets().open("offers/" + id + ".png"))
        {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        }
        catch (final Exception ignored)
        {
            return null;
        }
    }

    /** Whether a connected store has reported this offer for sale. */
    public boolean isAvailable()
    {
        final PurchaseWorker worker = ItemRegistry.INSTANCE.taskQueue;
        final Collection<PaymentSystem.ProductInfo> infos = worker != null ? worker.queryPurchases(lock.readLock(), id) : null;
        return infos != null && !infos.isEmpty();
    }

    public boolean isOwned()
    {
        return owned;
    }

    /** Reads the kept ownership. */
    public synchronized void load(final Context context)
    {
        if (store == null)
        {
            store = PreferencesFactory.createSecurePreferences(context, STORE_NAME);
        }
        owned = store.getBoolean(id, false);
    }

    public void setOwned(final boolean owned, final Source source)
    {
        this.owned = owned;
    }

    /** Keeps the ownership; listeners registered on the store hear of the change. */
    public synchronized void notifyListeners(final Context context)
    {
        if (store == null)
        {
            store = PreferencesFactory.createSecurePreferences(context, STORE_NAME);
        }
        store.edit().putBoolean(id, owned).commit();
    }
}
