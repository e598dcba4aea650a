/*
 * Builds the settings screen at run time from the settings file. handleRestore imports defaults
 * and offers, adds one preference category per file category with rows chosen by createRow, then a
 * category of offer rows and a refresh row. The shared item registry is held from handleRestore
 * until onDestroy, and the acquired flag makes sure it is released only once. Offer screens and
 * image pickers are started for a result. onActivityResult reloads offers, or hands a picked image
 * to a background worker that scales and stores it. refreshRows re-applies the offers' locks
 * whenever the refresh row reports a refresh.
 */
package com.zalridex.wallpaper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;

import com.zalridex.ResourceIds;
import com.zalridex.activity.DelegatingPreferenceActivity;
import com.zalridex.activity.offer.OfferDetail;
import com.zalridex.activity.offer.OfferIntentBuilder;
import com.zalridex.activity.offer.OfferList;
import com.zalridex.application.Config;
import com.zalridex.application.MainApp;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.engine.SettingsImporter;
import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.util.BitmapLoader;
import com.zalridex.util.WorkerExecutor;
import com.zalridex.wallpaper.dialog.AboutOffersDismissListener;
import com.zalridex.wallpaper.dialog.ActionClickListener;
import com.zalridex.wallpaper.dialog.DialogManager;
import com.zalridex.wallpaper.offer.ActivityIntentPreference;
import com.zalridex.wallpaper.offer.DelegatingPreference;
import com.zalridex.wallpaper.offer.EditDelegatePreference;
import com.zalridex.wallpaper.offer.ListDelegatePreference;
import com.zalridex.wallpaper.offer.OfferPreference;
import com.zalridex.wallpaper.offer.OfferRefreshPreference;
import com.zalridex.wallpaper.offer.ToggleDelegatePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The wallpaper's settings screen, built from the settings file: a row per setting, gated by the
 * offers' tags, and a category with one row per offer.
 */
public abstract class STGWallpaperSettings extends DelegatingPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogManager.ActionListener
{
    /**
     * Action name that the about-offers dialog button passes to onAction.
     */
    static final String ACTION_SHOW_OFFERS = "show_offers";
    /**
     * Request code shared by the offer detail and offer list screens; any result from either
     * reloads the offers.
     */
    static final int REQUEST_OFFER = 70;
    /** Image rows use request codes from here on, one per row. */
    static final int REQUEST_IMAGE = 100;
    /**
     * Matches a size suffix at the end of an image key, so "bg-1080x1920" gives groups 1080 and
     * 1920.
     */
    private static final Pattern IMAGE_SIZE = Pattern.compile("-(\\d+)x(\\d+)$");

    private final Handler handler = new Handler();
    /**
     * Ids of every offer in file order, used to open the list of all offers.
     */
    private final List<String> offerIds = new ArrayList<>();
    /**
     * Image setting keys; a key's index plus REQUEST_IMAGE is its picker's request code.
     */
    private final List<String> imageKeys = new ArrayList<>();
    private OfferRefreshPreference refreshPreference = null;
    /**
     * Created for the first picked image and reused for later ones.
     */
    private WorkerExecutor imageWorker = null;
    /**
     * Set only after the import succeeds, so onDestroy releases the registry only when
     * handleRestore acquired it.
     */
    private boolean acquired = false;

    @Override
    public boolean handleRestore(final Bundle savedInstanceState)
    {
        final Config.Params.Interface params = MainApp.GetConfigParams(this);
        final SettingsImporter importer = new SettingsImporter(this);
        // With no params or an unreadable settings file, no screen is built and false is returned;
        // defaults are written only for keys not stored yet.
        if (params == null || !importer.importSettings(this, params.GetFileName_Settings(this), false)) return false;

        final ItemRegistry registry = ItemRegistry.INSTANCE;
        acquired = true;
        registry.acquire(this);

        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        for (final SettingsImporter.Category category : importer.categories)
        {
            final PreferenceCategory group = new PreferenceCategory(this);
            group.setTitle(category.title);
            screen.addPreference(group);
            for (final SettingsImporter.Setting setting : category.settings)
            {
                // Key and title are set here for every type, so createRow only sets what differs
                // by type.
                final Preference row = createRow(setting);
                row.setKey(setting.key);
                row.setTitle(setting.title);
                group.addPreference(row);
            }
        }

        final PreferenceCategory offers = new PreferenceCategory(this);
        offers.setTitle(ResourceIds.StringRes.offer_category);
        screen.addPreference(offers);
        for (final SettingsImporter.OfferEntry entry : importer.offers)
        {
            offerIds.add(entry.id);
            final OfferPreference row = new OfferPreference(this);
            row.setKey(entry.id);
            // Offer rows store nothing in preferences; the key only carries the offer id to the
            // click handler.
            row.setPersistent(false);
            row.setTitle(entry.title);
            row.setSummary(entry.description);
            row.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(final Preference preference)
                {
                    final OfferIntentBuilder builder = new OfferIntentBuilder();
                    // The clicked row's key is its offer id, so the detail screen opens for that
                    // one offer.
                    builder.ids.add(preference.getKey());
                    startActivityForResult(builder.buildIntent(STGWallpaperSettings.this, OfferDetail.class), REQUEST_OFFER);
                    return true;
                }
            });
            offers.addPreference(row);
            // refreshState runs once the row has been added to its category.
            row.refreshState();
        }

        refreshPreference = new OfferRefreshPreference(this);
        refreshPreference.attach(screen, new OfferRefreshPreference.RefreshListener()
        {
            @Override
            public void onRefreshed()
            {
                // Walks the whole screen, nested categories included.
                refreshRows(getPreferenceScreen());
            }
        });

        // The offers' states come from the registry's refresh.
        registry.refresh(new ItemRegistry.Loader()
        {
            @Override
            public void onComplete()
            {
                // Posted to the handler so that refreshPreference is used on the thread that built
                // the screen.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (refreshPreference != null) refreshPreference.reloadOffers();
                    }
                });
            }
        });

        showAboutOffers();
        return true;
    }

    private Preference createRow(final SettingsImporter.Setting setting)
    {
        // list, toggle and text each get their own row class; every other type, image or unknown,
        // falls through to an image picker.
        if ("list".equals(setting.type))
        {
            final ListDelegatePreference row = new ListDelegatePreference(this);
            // Entries double as values, so the stored value is the text shown.
            final CharSequence[] entries = setting.entries.toArray(new CharSequence[0]);
            row.setEntries(entries);
            row.setEntryValues(entries);
            row.setDialogTitle(setting.title);
            row.setSummary("%s");
            return row;
        }
        if ("toggle".equals(setting.type))
        {
            return new ToggleDelegatePreference(this);
        }
        if ("text".equals(setting.type))
        {
            final EditDelegatePreference row = new EditDelegatePreference(this);
            row.setDialogTitle(setting.title);
            return row;
        }
        final ActivityIntentPreference row = new ActivityIntentPreference(this);
        row.activity = this;
        row.intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Each image row gets the next code: the first gets 100 and the second 101, matching its
        // index in imageKeys.
        row.requestCode = REQUEST_IMAGE + imageKeys.size();
        imageKeys.add(setting.key);
        return row;
    }

    /** Re-applies the offers' locks to every row. */
    private void refreshRows(final PreferenceGroup group)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            final Preference preference = group.getPreference(i);
            if (preference instanceof DelegatingPreference) ((DelegatingPreference) preference).notifyStateChanged();
            // Recurses into nested groups; a row that is both a delegating row and a group is
            // notified and then searched.
            if (preference instanceof PreferenceGroup) refreshRows((PreferenceGroup) preference);
        }
    }

    private void showAboutOffers()
    {
        final SharedPreferences preferences = PreferencesFactory.getDefaultPreferences(this);
        // Shown unless the stored flag is false; a missing flag counts as show.
        if (!preferences.getBoolean("key_show_about_offers", true)) return;

        final DialogManager manager = new DialogManager(this, this);
        final View view = getLayoutInflater().inflate(ResourceIds.Layout.about_offers, null);
        final CheckBox showAgain = (CheckBox) view.findViewById(ResourceIds.Id.about_offers_show_again);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(ResourceIds.StringRes.about_offers_title)
                .setView(view)
                .setPositiveButton(ResourceIds.StringRes.about_offers_button, new ActionClickListener(manager, ACTION_SHOW_OFFERS))
                .create();
        // The dismiss listener gets the check box and preferences, so the show-again choice is
        // handled when the dialog closes.
        dialog.setOnDismissListener(new AboutOffersDismissListener(manager, preferences, showAgain));
        manager.showDialog(dialog);
    }

    /** The about-offers button opens the list of every offer. */
    @Override
    public void onAction(final String action)
    {
        // Other actions are ignored.
        if (!ACTION_SHOW_OFFERS.equals(action)) return;

        final OfferIntentBuilder builder = new OfferIntentBuilder();
        // All offer ids from the file, in file order.
        builder.ids.addAll(offerIds);
        startActivityForResult(builder.buildIntent(this, OfferList.class), REQUEST_OFFER);
    }

    public Preference findPreferenceByKey(final String key)
    {
        return findPreference(key);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key)
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes are heard only while the
        // screen is in front; the null check covers a handleRestore that set no screen.
        if (getPreferenceScreen() != null) getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        if (getPreferenceScreen() != null) getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OFFER)
        {
            if (refreshPreference != null) refreshPreference.reloadOffers();
        }
        else if (requestCode >= REQUEST_IMAGE && requestCode < REQUEST_IMAGE + imageKeys.size()
                && resultCode == RESULT_OK && data != null && data.getData() != null)
        {
            // Only codes inside the registered image range, with a successful pick and a URI, get
            // through; requestCode 102 with three image keys maps to imageKeys index 2.
            loadImage(imageKeys.get(requestCode - REQUEST_IMAGE), new BitmapLoader(this, data.getData()));
        }
    }

    /** Copies the picked image, scales it to the size the key names (key-WxH) and stores its file name under the key. */
    private void loadImage(final String key, final BitmapLoader loader)
    {
        final Matcher size = IMAGE_SIZE.matcher(key);
        // Keys without a -WxH suffix are ignored, so nothing is copied or stored.
        if (!size.find()) return;

        // For key "photo-640x480", width is 640 and height is 480.
        final float width = Float.parseFloat(size.group(1)), height = Float.parseFloat(size.group(2));
        // The raw copy and the scaled PNG get different names derived from the key, so the copy
        // never overwrites the stored result.
        final String copyName = key + ".copy", fileName = key + ".png";
        // The preferences are fetched here on the main thread and then used by the worker.
        final SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (imageWorker == null) imageWorker = new WorkerExecutor("STG.ImageLoader.Thread");
        imageWorker.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Each step ends the job on failure, and the key is updated only when saveToFile
                // reports success.
                if (!loader.copyUriToFile(copyName)) return;

                final Bitmap decoded = loader.decodeSampled(copyName);
                final Bitmap scaled = decoded != null ? loader.rescale(decoded, copyName, width, height, BitmapLoader.ResizeMode.RESIZE_STRETCH) : null;
                if (scaled != null && loader.saveToFile(scaled, fileName))
                {
                    // commit runs on the worker thread, so its synchronous write does not block
                    // the screen.
                    preferences.edit().putString(key, fileName).commit();
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // The flag makes the release happen once, and only when handleRestore acquired the
        // registry.
        if (acquired)
        {
            acquired = false;
            ItemRegistry.INSTANCE.release();
        }
        super.onDestroy();
    }
}
