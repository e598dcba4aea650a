/*
 * Turns an XML asset into in-memory lists of offers and categorized settings, then pushes them
 * into the item registry and the default preferences. parse fills the public offers and categories
 * lists in one forward pass. It keeps the most recent offer, category and setting as the parents
 * that later child elements attach to. importSettings calls parse first and then reads those same
 * lists, so callers can inspect them after either call. On any read or parse failure both methods
 * return false, and the lists keep whatever was collected before the failure.
 */
package com.zalridex.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalridex.billing.ItemRegistry;
import com.zalridex.preferences.PreferencesFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the wallpaper's settings file (an asset): its offers, and its settings grouped in
 * categories.
 * <pre>
 * &lt;settings&gt;
 *   &lt;offer id title description category replacement&gt;&lt;tag key value/&gt;&lt;/offer&gt;
 *   &lt;category title&gt;
 *     &lt;list key title default&gt;&lt;entry&gt;...&lt;/entry&gt;&lt;/list&gt;
 *     &lt;toggle key title default/&gt; &lt;text key title default/&gt; &lt;image key title/&gt;
 *   &lt;/category&gt;
 * &lt;/settings&gt;
 * </pre>
 * A tag (key, value) locks that value of that setting until the offer is owned.
 */
public final class SettingsImporter
{
    /**
     * One offer element's attributes, each null when absent; tags holds two-element arrays of key
     * then value, in file order.
     */
    public static final class OfferEntry
    {
        public String id, title, description, category, replacement;
        public final List<String[]> tags = new ArrayList<>();
    }

    /**
     * One setting element; type is the element's own name, so any other element inside a category
     * also becomes a Setting of that type. entries is filled only from entry elements that follow
     * it.
     */
    public static final class Setting
    {
        /** list, toggle, text or image */
        public String type, key, title, defaultValue;
        public final List<String> entries = new ArrayList<>();
    }

    public static final class Category
    {
        public String title;
        public final List<Setting> settings = new ArrayList<>();
    }

    /**
     * Both lists are cleared at the start of each parse and filled in document order.
     */
    public final List<OfferEntry> offers = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();

    private final Context context;

    public SettingsImporter(final Context context)
    {
        this.context = context;
    }

    /** Parses the named settings file; false when it cannot be read. */
    public boolean parse(final String name)
    {
        // The lists are cleared before the name check, so an empty name also leaves both of them
        // empty.
        offers.clear();
        categories.clear();
        if (TextUtils.isEmpty(name)) return false;

        try (InputStream in = context.getAssets().open(name))
        {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            OfferEntry offer = null;
            Category category = null;
            Setting setting = null;
            // Only start tags matter and end tags are ignored, so a parent stays current until the
            // next element of its kind replaces it; a tag element placed after a category still
            // attaches to the last offer.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event != XmlPullParser.START_TAG) continue;

                final String tag = parser.getName();
                if ("offer".equals(tag))
                {
                    offer = new OfferEntry();
                    offer.id = parser.getAttributeValue(null, "id");
                    offer.title = parser.getAttributeValue(null, "title");
                    offer.description = parser.getAttributeValue(null, "description");
                    offer.category = parser.getAttributeValue(null, "category");
                    offer.replacement = parser.getAttributeValue(null, "replacement");
                    offers.add(offer);
                }
                else if ("tag".equals(tag) && offer != null)
                {
                    // Missing key or value attributes are stored as null.
                    offer.tags.add(new String[] { parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value") });
                }
                else if ("category".equals(tag))
                {
                    category = new Category();
                    category.title = parser.getAttributeValue(null, "title");
                    categories.add(category);
                }
                else if ("entry".equals(tag) && setting != null)
                {
                    // nextText reads the element's text and moves the parser to its end tag, so
                    // the loop's next call continues after the entry; an entry before any setting
                    // is not stored here.
                    setting.entries.add(parser.nextText().trim());
                }
                else if (category != null && !"settings".equals(tag))
                {
                    // A tag or entry whose parent is still null also reaches this branch and
                    // becomes a setting when a category is open; tags before the first category,
                    // other than offer, are dropped.
                    setting = new Setting();
                    setting.type = tag;
                    setting.key = parser.getAttributeValue(null, "key");
                    setting.title = parser.getAttributeValue(null, "title");
                    setting.defaultValue = parser.getAttributeValue(null, "default");
                    category.settings.add(setting);
                }
            }
            return true;
        }
        catch (final Exception e)
        {
            // Any exception, such as a missing asset or malformed XML, becomes false, and the
            // lists keep what was read so far.
            return false;
        }
    }

    /**
     * Registers the file's offers and their tags, and writes each setting's default into the
     * wallpaper preferences where it is absent (everywhere when overwrite is set).
     */
    public boolean importSettings(final Context context, final String name, final boolean overwrite)
    {
        // parse also refills the offers and categories lists that the loops below read.
        if (!parse(name)) return false;

        final ItemRegistry registry = ItemRegistry.INSTANCE;
        for (final OfferEntry offer : offers)
        {
            // Each offer is registered before its tags, and refreshItems runs once after all
            // offers.
            registry.addItem(offer.id, offer.title, offer.description, offer.category, offer.replacement, context);
            for (final String[] tag : offer.tags)
            {
                registry.addTag(offer.id, tag[0], tag[1]);
            }
        }
        registry.refreshItems();

        final SharedPreferences preferences = PreferencesFactory.getDefaultPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        for (final Category category : categories)
        {
            for (final Setting setting : category.settings)
            {
                // Settings without a default are left alone, and without overwrite a key already
                // stored keeps its value; a toggle with default "true", overwrite false and the
                // key present is skipped.
                if (setting.defaultValue == null || (!overwrite && preferences.contains(setting.key))) continue;

                if ("toggle".equals(setting.type))
                {
                    // Boolean.parseBoolean gives true only for "true" in any case, so a default
                    // such as "yes" is stored as false; list, text, image and any other type are
                    // stored as strings.
                    editor.putBoolean(setting.key, Boolean.parseBoolean(setting.defaultValue));
                }
                else
                {
                    editor.putString(setting.key, setting.defaultValue);
                }
            }
        }
        // commit writes synchronously, so the defaults are in the store before this returns true.
        editor.commit();
        return true;
    }
}
